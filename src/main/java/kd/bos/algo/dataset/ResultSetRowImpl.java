/*
 * A row that holds no values of its own and reads each column from a JDBC ResultSet on demand.
 * get(index) maps the field's data type ordinal to the matching typed getter. Nullable Integer,
 * Long and Double fields are read as objects first, so SQL NULL stays null instead of becoming 0.
 * Every read uses the cursor's current position, so a row's values change whenever the ResultSet
 * is advanced.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

class ResultSetRowImpl extends AbstractRow implements Serializable {

	private static final long serialVersionUID = -1553549880415022925L;
	private final RowMeta rowMeta;
	private final ResultSet rs;
	/**
	 * Cached from rowMeta when the row is built. size() uses its length, and get() uses it to pick
	 * a getter.
	 */
	private final int[] dataTypeOrdinals;

	public ResultSetRowImpl(RowMeta rowMeta, ResultSet rs) {
		this.dataTypeOrdinals = rowMeta.getDataTypeOrdinals();
		this.rowMeta = rowMeta;
		this.rs = rs;
	}

	@Override
	public Object get(int index) {
		// Both start as null, so the error message can show empty brackets when the field name or
		// raw value cannot be read.
		String fieldName=null;
		Object value=null;
		try {
			return getObject(rs, dataTypeOrdinals[index], index, rowMeta.isNullable(index));
		}catch(SQLException e) {
			try {
				fieldName=rowMeta.getFieldName(index);
				value=rs.getObject(index+1);
			}catch(Exception ex) {
				throw new AlgoException(ex.getMessage()+".The field name :["+(fieldName==null?"":fieldName)+"],value:["+(value==null?"":String.valueOf(value))+"].",e);
			}
			throw new AlgoException(e.getMessage()+".The field name :["+(fieldName==null?"":fieldName)+"],value:["+(value==null?"":String.valueOf(value))+"].",e);
		}
	}

	@Override
	public int size() {
		return this.dataTypeOrdinals.length;
	}

	@Override
	public Object[] values() {
		return this.defaultConvertValues();
	}

	public String toString() {
		return Arrays.toString(values());
	}

	/**
	 * The parameter i is the 0-based field index. JDBC columns start at 1, so every call passes i
	 * + 1.
	 */
	private Object getObject(ResultSet rs, int ordinal, int i, boolean nullable) throws SQLException {
		switch (ordinal) {
		case DataType.BooleanTypeOrdinal:
			// JDBC getBoolean returns false for SQL NULL, so a null boolean column cannot be told
			// apart from false here.
			return rs.getBoolean(i + 1);
		case DataType.StringTypeOrdinal:
			return rs.getString(i + 1);
		case DataType.IntegerTypeOrdinal:
			// For example, a nullable Integer field at index 2 holding NULL is read with
			// getObject(3). It returns null, whereas getInt would give 0. A non-null value that is
			// not a Number falls through to getInt.
			if (nullable) {
//				如果允许为空，始终返回null用于区分数字0和空
				Object v = rs.getObject(i+1);
				if (v == null) {
					return null;
				} else if (v instanceof Number) {
					return ((Number) v).intValue();
				}
			}
			return rs.getInt(i + 1);
		case DataType.LongTypeOrdinal:
			if (nullable) {
//				如果允许为空，始终返回null用于区分数字0和空
				Object v = rs.getObject(i+1);
				if (v == null) {
					return null;
				} else if (v instanceof Number) {
					return ((Number) v).longValue();
				}
			}
			return rs.getLong(i + 1);
		case DataType.DoubleTypeOrdinal:
			if (nullable) {
//				如果允许为空，始终返回null用于区分数字0和空
				Object v = rs.getObject(i+1);
				if (v == null) {
					return null;
				} else if (v instanceof Number) {
					return ((Number) v).doubleValue();
				}
			}
			return rs.getDouble(i + 1);
			
			
		// These getters return null for SQL NULL, so they need no nullable check.
		case DataType.BigDecimalTypeOrdinal:
			return rs.getBigDecimal(i + 1);
		case DataType.DateTypeOrdinal:
			return rs.getDate(i + 1);
		case DataType.TimestampTypeOrdinal:
			return rs.getTimestamp(i + 1);
		case DataType.NullTypeOrdinal:
			// This case and Any return the driver's object unconverted.
			return rs.getObject(i + 1);

		case DataType.AnyTypeOrdinal:
			return rs.getObject(i + 1);
		default:
			// An ordinal not listed above fails every time get() is called for that field.
			throw new UnsupportedOperationException("UnImplement for data type :" + ordinal);
		}
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

}
