/*
 * Serializes rows of one RowMeta field by field. write puts a boolean null flag for each field and
 * then, only for non-null values, that field's DataType bytes. read mirrors this and builds the
 * row from the filled array. Both sides must use the same RowMeta, because the stream carries no
 * type information.
 */
package kd.bos.algo.serde;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

/**
 * Writes and reads the values of a row: per field a null flag, then the value in its type's form.
 */
public class RowSerde {

	private final RowMeta rowMeta;

	private final DataType[] dataTypes;

	public RowSerde(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		this.dataTypes = new DataType[rowMeta.getFieldCount()];
		for (int i = 0; i < dataTypes.length; i++) {
			dataTypes[i] = rowMeta.getDataType(i);
		}
	}

	public void write(Row row, DataOutput out) throws IOException {
		for (int i = 0; i < dataTypes.length; i++) {
			Object value = row.get(i);
			// true marks a null; read tests this with !readBoolean().
			out.writeBoolean(value == null);
			if (value != null) {
				dataTypes[i].write(value, out);
			}
		}
	}

	public Row read(DataInput in) throws IOException {
		Object[] values = new Object[dataTypes.length];
		for (int i = 0; i < values.length; i++) {
			if (!in.readBoolean()) {
				values[i] = dataTypes[i].read(in);
			}
		}
		// false skips value conversion, because each value was read in its field's type already.
		return RowFactory.createRow(rowMeta, values, false);
	}

	public static class Factory {

		/**
		 * Builds a new serde on every call; nothing is cached.
		 */
		public static RowSerde get(RowMeta rowMeta) {
			return new RowSerde(rowMeta);
		}
	}
}
