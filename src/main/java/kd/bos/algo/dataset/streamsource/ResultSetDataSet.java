/*
 * Reads a JDBC ResultSet as a data set. createTargetRowMeta builds fields from the column labels,
 * sql types and nullability. createIterator advances the cursor once per row, copying the values
 * of a row tied to the ResultSet into a persisted row each time.
 */
package kd.bos.algo.dataset.streamsource;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import com.google.common.collect.AbstractIterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;

/**
 * The rows of a ResultSet. Without a RowMeta, one is built from the ResultSet's metadata.
 */
public class ResultSetDataSet extends AbstractDataSet {
	private final ResultSet rs;

	public ResultSetDataSet(Environment env, ResultSet rs) {
		this(env, rs, null);
	}

	public ResultSetDataSet(Environment env, ResultSet rs, RowMeta rowMeta) {
		super("ResultSet", env);
		this.rs = rs;
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta createTargetRowMeta() {
		try {
			ResultSetMetaData md = rs.getMetaData();
			Field[] fields = new Field[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				// JDBC columns count from 1, hence i + 1. A column reported as
				// columnNullableUnknown counts as nullable.
				fields[i] = new Field(md.getColumnLabel(i + 1), DataType.fromSqlType(md.getColumnType(i + 1)),
						md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
			}
			return new RowMeta(fields);
		} catch (SQLException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public InnerRowIterator createIterator() {
		RowMeta meta = getRowMeta();
		// This single row is made once, before iterating, and read again after each rs.next().
		Row cursorRow = RowFactory.createRow(meta, rs);
		return InnerRowIterator.wrapper(new AbstractIterator<Row>() {
			@Override
			protected Row computeNext() {
				try {
					// Once next() returns false, endOfData ends the iteration and the cursor is
					// not moved again.
					if (!rs.next()) {
						return endOfData();
					}
				} catch (SQLException e) {
					throw new AlgoException(e);
				}
				// The cursor row follows rs, so its values are copied before rs moves on.
				return RowFactory.createPersistedRow(meta, cursorRow.values(), false);
			}
		});
	}
}
