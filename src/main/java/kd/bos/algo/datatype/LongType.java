/*
 * Writes a Long as 8 bytes with writeLong and reads it back; Integer columns are accepted too,
 * since every int fits in a long.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import kd.bos.algo.DataType;

/**
 * java.lang.Long values.
 */
public class LongType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public LongType() {
		super(DataType.LongTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 8;
	}

	@Override
	public Class<?> getJavaType() {
		return Long.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal || other.ordinal == IntegerTypeOrdinal;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		// The value must be a Long instance; a boxed Integer throws ClassCastException here.
		dout.writeLong((Long) value);
	}

	@Override
	public Object read(DataInput din) throws IOException {
		return din.readLong();
	}
}
