package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

/**
 * Values of no known type, kept as they are; written with Java serialization.
 */
public class UnknownType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public UnknownType() {
		super(DataType.UnknownTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public int getSqlType() {
		return Types.OTHER;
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
