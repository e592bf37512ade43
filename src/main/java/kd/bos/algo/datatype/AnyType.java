package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

/**
 * A type that takes values of every type, kept as they are; written with Java serialization.
 */
public class AnyType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public static final AnyType instance = new AnyType();

	private AnyType() {
		super(DataType.AnyTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public int getSqlType() {
		return Types.JAVA_OBJECT;
	}

	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return true;
	}
}
