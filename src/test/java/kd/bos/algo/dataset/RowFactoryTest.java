/*
 * Checks RowFactory. Rows made from arrays convert each value to its field type unless told not
 * to, and convert does the same in place. A row can be rebuilt under another RowMeta, and a
 * ResultSet row reads the cursor's current position.
 */
package kd.bos.algo.dataset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactoryTest {

	private final RowMeta meta = new RowMeta(new Field("id", DataType.IntegerType),
			new Field("name", DataType.StringType), new Field("amount", DataType.BigDecimalType));

	@Test
	public void rowsHoldValuesConvertedToFieldTypes() {
		// "1" becomes 1, 2 becomes "2" and 3L becomes BigDecimal 3, matching the three field
		// types.
		Row row = RowFactory.createRow(meta, new Object[] { "1", 2, 3L });
		assertArrayEquals(new Object[] { 1, "2", BigDecimal.valueOf(3) }, row.values());
		assertSame(meta, row.getRowMeta());

		Object[] raw = { "1", 2, 3L };
		// false keeps the raw value, so the String "1" stays a String.
		assertEquals("1", RowFactory.createRow(meta, raw, false).get(0));
		RowFactory.convert(meta, raw);
		assertArrayEquals(new Object[] { 1, "2", BigDecimal.valueOf(3) }, raw);
		// With true, the double 1.5 converts to Integer 1, and the null values pass through.
		assertEquals(1, RowFactory.createPersistedRow(meta, new Object[] { 1.5d, null, null }, true).get(0));

		RowMeta other = new RowMeta(new Field("a", DataType.IntegerType), new Field("b", DataType.StringType),
				new Field("c", DataType.BigDecimalType));
		Row renamed = RowFactory.createNewMetaRow(other, row);
		assertSame(other, renamed.getRowMeta());
		assertArrayEquals(row.values(), renamed.values());
	}

	@Test
	public void resultSetRowReadsTheCursorsCurrentRow() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:rowfactory");
				Statement st = conn.createStatement()) {
			st.execute("create table t(id int, name varchar(10), amount decimal(10,2))");
			st.execute("insert into t values (1, 'a', 1.50), (null, null, null)");
			RowMeta nullable = new RowMeta(new Field("id", DataType.IntegerType, true),
					new Field("name", DataType.StringType), new Field("amount", DataType.BigDecimalType));
			RowMeta notNull = new RowMeta(new Field("id", DataType.IntegerType, false),
					new Field("name", DataType.StringType), new Field("amount", DataType.BigDecimalType));
			ResultSet rs = st.executeQuery("select id, name, amount from t order by id nulls last");
			// Both rows are made before next() is called. Each reads whatever row the cursor is on
			// when asked, so they follow the later moves of rs.
			Row row = RowFactory.createRow(nullable, rs);
			Row zeroRow = RowFactory.createRow(notNull, rs);
			rs.next();
			// decimal(10,2) keeps scale 2, so the value is 1.50, not 1.5.
			assertArrayEquals(new Object[] { 1, "a", new BigDecimal("1.50") }, row.values());
			rs.next();
			assertNull(row.get(0));
			// For SQL NULL, the non-nullable id field gives 0 where the nullable one gives null.
			assertEquals(0, zeroRow.get(0));
			assertArrayEquals(new Object[] { null, null, null }, row.values());
		}
	}
}
