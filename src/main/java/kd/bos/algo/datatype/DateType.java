/*
 * Writes a Date as its epoch milliseconds in one long and reads a new Date from it; Timestamp
 * columns are accepted as well.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * java.util.Date values, as milliseconds.
 */
public class DateType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public DateType() {
		super(DataType.DateTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 8;
	}

	@Override
	public Class<?> getJavaType() {
		return Date.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal || other.ordinal == TimestampTypeOrdinal;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		// A Timestamp passes this cast, but only its getTime milliseconds are written and read
		// returns a plain Date, so any nanos below a millisecond are lost.
		dout.writeLong(((Date) value).getTime());
	}

	@Override
	public Object read(DataInput din) throws IOException {
		return new Date(din.readLong());
	}
}
