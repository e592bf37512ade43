/*
 * Writes an Integer as 4 big-endian bytes with writeInt and reads it back; only its own type is
 * accepted.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import kd.bos.algo.DataType;

/**
 * java.lang.Integer values.
 */
public class IntegerType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public IntegerType() {
		super(DataType.IntegerTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 4;
	}

	@Override
	public Class<?> getJavaType() {
		return Integer.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		// A Long or Double value fails this cast, and a null fails the unboxing.
		dout.writeInt((Integer) value);
	}

	@Override
	public Object read(DataInput din) throws IOException {
		return din.readInt();
	}
}
