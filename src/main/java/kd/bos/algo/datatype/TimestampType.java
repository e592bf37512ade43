/*
 * Writes a Timestamp as its epoch milliseconds (8 bytes) and its nanos (4 bytes), 12 in all, and
 * rebuilds it from both; Date columns are accepted too.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Timestamp;

import kd.bos.algo.DataType;

/**
 * java.sql.Timestamp values, as milliseconds and nanos.
 */
public class TimestampType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public TimestampType() {
		super(DataType.TimestampTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 12;
	}

	@Override
	public Class<?> getJavaType() {
		return Timestamp.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal || other.ordinal == DateTypeOrdinal;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		Timestamp timestamp = (Timestamp) value;
		dout.writeLong(timestamp.getTime());
		dout.writeInt(timestamp.getNanos());
	}

	@Override
	public Object read(DataInput din) throws IOException {
		Timestamp timestamp = new Timestamp(din.readLong());
		// The constructor keeps only millisecond precision, so setNanos restores the full
		// fraction. For example, Timestamp(1000) with nanos 123456789 writes 1123 and 123456789,
		// reads back as 1.123 s, and then gets nanos 123456789 again.
		timestamp.setNanos(din.readInt());
		return timestamp;
	}
}
