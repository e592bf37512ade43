/*
 * Writes a BigDecimal as a 4-byte scale, then a 4-byte byte count, then the two's-complement bytes
 * of its unscaled value, and read takes these three parts back in the same order. acceptsType also
 * lets Integer, Long and Double columns feed this type.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.algo.DataType;

/**
 * java.math.BigDecimal values, as scale and unscaled bytes.
 */
public class BigDecimalType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public BigDecimalType() {
		super(DataType.BigDecimalTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public Class<?> getJavaType() {
		return BigDecimal.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal || other.ordinal == IntegerTypeOrdinal || other.ordinal == LongTypeOrdinal || other.ordinal == DoubleTypeOrdinal;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		BigDecimal decimal = (BigDecimal) value;
		// For example, -12.3400 has unscaled value -123400 and scale 4, so both survive the trip
		// and the value read back keeps its trailing zeros.
		byte[] bytes = decimal.unscaledValue().toByteArray();
		dout.writeInt(decimal.scale());
		dout.writeInt(bytes.length);
		dout.write(bytes);
	}

	@Override
	public Object read(DataInput din) throws IOException {
		int scale = din.readInt();
		byte[] bytes = new byte[din.readInt()];
		din.readFully(bytes);
		return new BigDecimal(new BigInteger(bytes), scale);
	}
}
