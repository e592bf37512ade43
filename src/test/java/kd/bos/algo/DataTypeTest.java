/*
 * Checks DataType in three areas. convertValue coerces values to each type's Java class or throws
 * AlgoException. toSqlType and fromSqlType map JDBC type codes both ways. write and read
 * round-trip one value of each type through a shared data stream.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class DataTypeTest {

	@Test
	public void convertsValuesToEachTypesJavaClass() {
		assertEquals(Boolean.TRUE, DataType.BooleanType.convertValue("1"));
		// Zero of any numeric type converts to false, including the BigDecimal 0.00 with scale 2.
		assertEquals(Boolean.FALSE, DataType.BooleanType.convertValue(0));
		assertEquals(Boolean.FALSE, DataType.BooleanType.convertValue(0.0d));
		assertEquals(Boolean.FALSE, DataType.BooleanType.convertValue(new BigDecimal("0.00")));
		assertEquals("12", DataType.StringType.convertValue(12));
		// 3.9 becomes 3: the double is truncated, not rounded.
		assertEquals(3, DataType.IntegerType.convertValue(3.9d));
		assertEquals(3, DataType.IntegerType.convertValue("3"));
		assertEquals(5L, DataType.LongType.convertValue("5"));
		assertEquals(2.5d, DataType.DoubleType.convertValue("2.5"));
		// The result equals new BigDecimal("0.1"), so the double goes through its decimal string
		// form; new BigDecimal(0.1d) would carry the binary fraction and not be equal.
		assertEquals(new BigDecimal("0.1"), DataType.BigDecimalType.convertValue(0.1d));
		assertEquals(BigDecimal.valueOf(7), DataType.BigDecimalType.convertValue(7L));
		Calendar calendar = Calendar.getInstance();
		assertEquals(calendar.getTime(), DataType.DateType.convertValue(calendar));
		// A string in yyyy-MM-dd HH:mm:ss form parses to a Date, and converting that Date to a
		// Timestamp keeps the same milliseconds.
		Date date = (Date) DataType.DateType.convertValue("2024-01-02 03:04:05");
		Timestamp timestamp = (Timestamp) DataType.TimestampType.convertValue(date);
		assertEquals(date.getTime(), timestamp.getTime());
		assertEquals(timestamp, DataType.TimestampType.convertValue("2024-01-02 03:04:05"));
		Object any = new Object();
		assertSame(any, DataType.UnknownType.convertValue(any));
		assertNull(DataType.IntegerType.convertValue(null));
	}

	@Test
	public void badValuesThrowCantCast() {
		// "3.0" fails even though the double 3.9 converts, so a string given to IntegerType must
		// be a plain integer. The message starts with "Can't cast", the value and the type name.
		AlgoException e = assertThrows(AlgoException.class, () -> DataType.IntegerType.convertValue("3.0"));
		assertTrue(e.getMessage().startsWith("Can't cast 3.0 to IntegerType"), e.getMessage());
		assertThrows(AlgoException.class, () -> DataType.DateType.convertValue("not a date"));
		assertThrows(AlgoException.class, () -> DataType.BooleanType.convertValue(new Object()));
		assertThrows(AlgoException.class, () -> DataType.TimestampType.convertValue(1L));
	}

	@Test
	public void sqlTypesMapBothWays() {
		DataType[] types = { DataType.BooleanType, DataType.StringType, DataType.IntegerType, DataType.LongType,
				DataType.DoubleType, DataType.BigDecimalType, DataType.DateType, DataType.TimestampType };
		for (DataType type : types) {
			int sqlType = DataType.toSqlType(type);
			assertEquals(sqlType, type.getSqlType());
			assertEquals(type, DataType.fromSqlType(sqlType));
		}
		// Several SQL codes share one DataType: REAL and CLOB map in, while the round trip above
		// holds only for each type's own code.
		assertEquals(DataType.BigDecimalType, DataType.fromSqlType(Types.REAL));
		assertEquals(DataType.StringType, DataType.fromSqlType(Types.CLOB));
		assertThrows(AlgoException.class, () -> DataType.fromSqlType(Types.BLOB));
		// BLOB has no DataType, and toSqlType has no code for NullType; both throw AlgoException.
		assertThrows(AlgoException.class, () -> DataType.toSqlType(DataType.NullType));
	}

	@Test
	public void eachTypeWritesAndReadsItsValues() throws Exception {
		Timestamp timestamp = new Timestamp(1000L);
		timestamp.setNanos(123456789);
		DataType[] types = { DataType.BooleanType, DataType.StringType, DataType.IntegerType, DataType.LongType,
				DataType.DoubleType, DataType.BigDecimalType, DataType.DateType, DataType.TimestampType,
				DataType.UnknownType, DataType.AnyType };
		// The values cover edge cases: a non-ASCII char, a negative int, 2^40 beyond the int
		// range, and a BigDecimal whose equals also compares scale 4. UnknownType and AnyType get
		// a String and an Integer.
		Object[] values = { true, "h\u00e9llo", -7, 1L << 40, 0.25d, new BigDecimal("-12.3400"), new Date(99L),
				timestamp, "any" , 42 };
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (int i = 0; i < types.length; i++) {
			assertTrue(types[i].getJavaType().isInstance(values[i]));
			// All values share one stream, so each read must consume exactly its write's bytes, or
			// every later value is misread.
			types[i].write(values[i], out);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
		for (int i = 0; i < types.length; i++) {
			assertEquals(values[i], types[i].read(in));
		}
	}
}
