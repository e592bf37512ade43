/*
 * Round-trips rows through RowSerde: two rows are written back to back into one byte stream and
 * read back in order, each expected to equal its input values, with nulls placed in every field
 * position across the two rows.
 */
package kd.bos.algo.serde;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

public class RowSerdeTest {

	@Test
	public void rowsWithNullsReadBackAsWritten() throws Exception {
		RowMeta meta = new RowMeta(new Field("id", DataType.LongType), new Field("name", DataType.StringType),
				new Field("at", DataType.TimestampType));
		RowSerde serde = RowSerde.Factory.get(meta);
		// The first row has a null in the middle field; the second has nulls in the first and last
		// fields.
		Object[][] rows = { { 1L, null, new Timestamp(5L) }, { null, "b", null } };
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (Object[] values : rows) {
			serde.write(RowFactory.createRow(meta, values), out);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
		for (Object[] values : rows) {
			assertArrayEquals(values, serde.read(in).values());
		}
	}
}
