package kd.bos.algo;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * A field of a RowMeta: name, data type and whether it may hold null.
 */
@SdkPublic
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final DataType dataType;

	private final boolean nullable;

	public Field(String name, DataType dataType) {
		this(name, dataType, true);
	}

	public Field(String name, DataType dataType, boolean nullable) {
		this.name = name;
		this.dataType = dataType;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return nullable;
	}
}
