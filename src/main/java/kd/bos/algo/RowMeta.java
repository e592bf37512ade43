package kd.bos.algo;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * The fields of a row, in order.
 */
@SdkPublic
public class RowMeta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Field[] fields;

	public RowMeta(Field... fields) {
		this.fields = fields;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public DataType getDataType(int index) {
		return fields[index].getDataType();
	}

	public int[] getDataTypeOrdinals() {
		int[] ordinals = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			ordinals[i] = fields[i].getDataType().ordinal;
		}
		return ordinals;
	}

	public boolean isNullable(int index) {
		return fields[index].isNullable();
	}

	public String getFieldName(int index) {
		return fields[index].getName();
	}

	/**
	 * Index of the field with this name, ignoring case; throws when no field has it.
	 */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new AlgoException("Field not found: " + name);
	}
}
