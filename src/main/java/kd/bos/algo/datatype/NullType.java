package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

/**
 * The type of a null column; a value it still gets is kept with Java serialization.
 */
public class NullType extends AbstractDataType {

	private static final long serialVersionUID = 1L;

	public NullType() {
		super(DataType.NullTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public int getSqlType() {
		return Types.NULL;
	}

	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return other.ordinal == ordinal;
	}
}
