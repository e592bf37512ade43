/*
 * Writes a String as a 4-byte byte count followed by its UTF-8 bytes; read takes the count, fills
 * an array of that size and decodes it. Every other type is accepted.
 */
package kd.bos.algo.datatype;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.algo.DataType;

/**
 * java.lang.String values, as UTF-8 bytes after their length.
 */
public class StringType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public StringType() {
		super(DataType.StringTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public Class<?> getJavaType() {
		return String.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return true;
	}

	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		// The count is of UTF-8 bytes, not chars: "héllo" has 5 chars but 6 bytes, because é takes
		// two.
		byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
		dout.writeInt(bytes.length);
		dout.write(bytes);
	}

	@Override
	public Object read(DataInput din) throws IOException {
		byte[] bytes = new byte[din.readInt()];
		// readFully throws EOFException if the stream ends before the counted bytes arrive.
		din.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
