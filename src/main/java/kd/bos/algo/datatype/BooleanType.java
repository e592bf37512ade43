/*
 * Writes a Boolean as one byte through writeBoolean and reads it back with readBoolean; only its
 * own type is accepted.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import kd.bos.algo.DataType;

/**
 * java.lang.Boolean values.
 */
public class BooleanType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public BooleanType() {
		super(DataType.BooleanTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		// One byte, the size writeBoolean emits for every value.
		return 1;
	}

	@Override
	public Class<?> getJavaType() {
		return Boolean.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		// Unboxing makes a null value throw here; RowSerde writes only non-null values.
		dout.writeBoolean((Boolean) value);
	}

	@Override
	public Object read(DataInput din) throws IOException {
		return din.readBoolean();
	}
}
