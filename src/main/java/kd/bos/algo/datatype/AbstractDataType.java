package kd.bos.algo.datatype;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.algo.DataType;

/**
 * Shared by the types: the stream overloads hand on to the DataInput/DataOutput ones.
 */
abstract class AbstractDataType extends DataType {

	private static final long serialVersionUID = 1L;

	AbstractDataType(int ordinal) {
		super(ordinal);
	}

	/**
	 * The sql type that DataType.toSqlType maps this type to; the types it does not map override
	 * this.
	 */
	@Override
	public int getSqlType() {
		return toSqlType(this);
	}

	@Override
	public void write(Object value, DataOutputStream dout) throws IOException {
		write(value, (DataOutput) dout);
	}

	@Override
	public Object read(DataInputStream din) throws IOException {
		return read((DataInput) din);
	}

	/**
	 * By default a value is written with Java serialization, length first; the types with a
	 * form of their own override this.
	 */
	@Override
	public void write(Object value, DataOutput dout) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(value);
		}
		dout.writeInt(bos.size());
		dout.write(bos.toByteArray());
	}

	@Override
	public Object read(DataInput din) throws IOException {
		byte[] bytes = new byte[din.readInt()];
		din.readFully(bytes);
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
