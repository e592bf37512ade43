/*
 * Writes a Double as 8 bytes with writeDouble and reads it back; Integer and Long columns are
 * accepted as sources too.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import kd.bos.algo.DataType;

/**
 * java.lang.Double values.
 */
public class DoubleType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public DoubleType() {
		super(DataType.DoubleTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 8;
	}

	@Override
	public Class<?> getJavaType() {
		return Double.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal || other.ordinal == IntegerTypeOrdinal || other.ordinal == LongTypeOrdinal;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		// The value must be a Double instance: a boxed Integer or Long throws ClassCastException
		// here, and a null throws on unboxing.
		dout.writeDouble((Double) value);
	}

	@Override
	public Object read(DataInput din) throws IOException {
		return din.readDouble();
	}
}
