/*
 * Tests JvmEnvironment as a dataset factory and owner. Datasets come from lists, iterables,
 * iterators, Inputs, a builder and JDBC result sets, with values converted to the RowMeta types.
 * It also covers hash tables keyed by a field, and checks that closing an environment or clearing
 * ThreadContext closes its datasets, tables and stores and runs its listeners. Datasets are
 * counted per thread under their config name, so cleanUp clears ThreadContext and the limit
 * property after every test.
 */
package kd.bos.algo.env.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.AlgoConfig;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashTable;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.order.OrderDataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.exception.AlgoExceedAllowMaxDataSetsException;

public class JvmEnvironmentTest {
	private static final RowMeta META = new RowMeta(new Field("id", DataType.IntegerType), new Field("name", DataType.StringType));

	@AfterEach
	void cleanUp() {
		System.clearProperty("algo.limit.threadMaxDatasetCount");
		ThreadContext.clear();
	}

	/**
	 * Flattens every row into one list, so two rows of two fields give four values.
	 */
	private static List<Object> read(DataSet ds) {
		List<Object> values = new ArrayList<>();
		while (ds.hasNext()) {
			values.addAll(Arrays.asList(ds.next().values()));
		}
		return values;
	}

	private static List<Object[]> rows() {
		// The value types differ from META, id as a String and a Long, name as an Integer, so each
		// read shows the conversion.
		return Arrays.asList(new Object[] { "2", 20 }, new Object[] { 1L, "a" });
	}

	@Test
	void datasetsYieldTheirRowsConvertedInOrder() {
		JvmEnvironment env = new JvmEnvironment(new AlgoConfig("j4"));
		// Converted per field: "2" becomes 2, 20 becomes "20", 1L becomes 1.
		List<Object> expected = Arrays.asList(2, "20", 1, "a");
		assertEquals(expected, read(env.createDataSet(rows(), META)));
		// The cast selects the Iterable overload rather than the List one.
		assertEquals(expected, read(env.createDataSet((Iterable<Object[]>) rows(), META)));
		assertEquals(expected, read(env.createDataSet(rows().iterator(), META)));
		Input input = new Input() {
			public Iterator<Object[]> iterator() {
				return rows().iterator();
			}

			public RowMeta getRowMeta() {
				return META;
			}
		};
		DataSet fromInputs = env.createDataSet(input, input);
		// Two Inputs are read one after the other, so the converted rows appear twice.
		assertEquals(Arrays.asList(2, "20", 1, "a", 2, "20", 1, "a"), read(fromInputs));
		DataSetBuilder builder = env.createDataSetBuilder(META);
		rows().forEach(builder::append);
		assertEquals(expected, read(builder.build()));
		// An empty Input array is rejected.
		assertThrows(IllegalArgumentException.class, () -> env.createDataSet(new Input[0]));
	}

	@Test
	void resultSetIsReadWithOrWithoutRowMeta() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:datasets");
				Statement st = conn.createStatement()) {
			st.execute("create table t(id int not null, n int, amount decimal(10,2), name varchar(10))");
			st.execute("insert into t values (1, null, 1.50, 'x'), (2, 7, 2.25, 'y')");
			JvmEnvironment env = new JvmEnvironment(new AlgoConfig("rs"));
			DataSet ds = env.createDataSet(st.executeQuery("select * from t order by id"));
			RowMeta meta = ds.getRowMeta();
			// Field names come from the result set metadata; H2 reports unquoted column names in
			// upper case, hence "N".
			assertEquals("N", meta.getFieldName(1));
			assertEquals(DataType.IntegerType, meta.getDataType(0));
			assertEquals(DataType.BigDecimalType, meta.getDataType(2));
			// The NOT NULL column id is reported as not nullable; n may be null.
			assertFalse(meta.isNullable(0));
			assertTrue(meta.isNullable(1));
			// the rows are kept past the cursor: each holds its own values
			List<Row> kept = new ArrayList<>();
			ds.forEachRemaining(kept::add);
			// The decimal keeps its scale, so 1.50 is not equal to 1.5.
			assertEquals(Arrays.asList(1, null, new BigDecimal("1.50"), "x"), Arrays.asList(kept.get(0).values()));
			assertEquals(Arrays.asList(2, 7, new BigDecimal("2.25"), "y"), Arrays.asList(kept.get(1).values()));

			// The given meta overrides the column types: int becomes Long, int becomes String with
			// null kept null, and decimal becomes Double.
			RowMeta given = new RowMeta(new Field("id", DataType.LongType), new Field("n", DataType.StringType),
					new Field("amount", DataType.DoubleType), new Field("name", DataType.StringType));
			ResultSet rs = st.executeQuery("select * from t order by id");
			assertEquals(Arrays.asList(1L, null, 1.5, "x", 2L, "7", 2.25, "y"), read(env.createDataSet(rs, given)));
		}
	}

	@Test
	void hashTableFindsRowsByKeyUntilTheEnvironmentCloses() {
		JvmEnvironment env = new JvmEnvironment(new AlgoConfig("j6"));
		List<Object[]> list = Arrays.asList(new Object[] { 1, "a" }, new Object[] { 2, "b" }, new Object[] { 1, "c" });
		// The key "ID" still finds the field id.
		HashTable table = env.toHashTable((AbstractDataSet) env.createDataSet(list, META), "ID");
		// Every row with key 1 comes back, in input order.
		List<Row> ones = table.get(1);
		assertEquals(2, ones.size());
		assertEquals("a", ones.get(0).get(1));
		assertEquals("c", ones.get(1).get(1));
		// A missing key gives an empty list, not null.
		assertEquals(Collections.emptyList(), table.get(3));
		env.close();
		// Once the environment is closed, the table can no longer be used.
		assertThrows(AlgoException.class, () -> table.get(1));
	}

	@Test
	void closingEnvironmentOrThreadContextReleasesAll() {
		// One counter per environment, each incremented by that environment's listener.
		int[] closed = new int[2];
		JvmEnvironment env = new JvmEnvironment(new AlgoConfig("j5"));
		env.addListener(() -> closed[0]++);
		AbstractDataSet source = (AbstractDataSet) env.createDataSet(rows(), META);
		AbstractDataSet ordered = new OrderDataSet(source, new String[] { "id" });
		AbstractDataSet other = (AbstractDataSet) env.createDataSet(rows(), META);
		// The source, the OrderDataSet over it and the other dataset are all counted under the
		// config name j5.
		assertEquals(3, (int) ThreadContext.getCurrentThreadDataSetSize().get("j5"));
		// The OrderDataSet is the source's one consumer.
		assertEquals(1, source.getOutputCount());
		env.close();
		assertTrue(source.isClosed() && ordered.isClosed() && other.isClosed());
		assertEquals(0, (int) ThreadContext.getCurrentThreadDataSetSize().get("j5"));
		// The listener runs exactly once on close.
		assertEquals(1, closed[0]);
		assertThrows(AlgoException.class, ordered::hasNext);

		JvmEnvironment env2 = new JvmEnvironment(new AlgoConfig("j5b"));
		env2.addListener(() -> closed[1]++);
		DataSet ds = env2.createDataSet(rows(), META);
		HashTable table = env2.toHashTable((AbstractDataSet) env2.createDataSet(rows(), META), "id");
		// This store is created outside any environment, yet clearing ThreadContext must close it
		// too.
		Store store = StoreFactory.createOrderStore(META, OrderItem.buildOrderItems(new String[] { "id" }, null));
		ThreadContext.clear();
		assertTrue(((AbstractDataSet) ds).isClosed());
		assertThrows(AlgoException.class, () -> table.get(1));
		assertThrows(AlgoException.class, store::getRowIterator);
		assertEquals(1, closed[1]);
	}

	@Test
	void perThreadDatasetLimitThrows() throws Exception {
		// a fresh thread, whose dataset count starts at zero
		FutureTask<Void> task = new FutureTask<>(() -> {
			try {
				// At most two open datasets per thread, counted across environments.
				System.setProperty("algo.limit.threadMaxDatasetCount", "2");
				JvmEnvironment env = new JvmEnvironment(new AlgoConfig("limit"));
				// Closed at once, so it no longer counts toward the limit.
				env.createDataSet(rows(), META).close();
				env.createDataSet(rows(), META);
				// A second config name holds the thread's second open dataset.
				new JvmEnvironment(new AlgoConfig("limit2")).createDataSet(rows(), META);
				AlgoExceedAllowMaxDataSetsException e = assertThrows(AlgoExceedAllowMaxDataSetsException.class,
						() -> env.createDataSet(rows(), META));
				// The message must list the counts per config name, including the dataset under
				// limit2.
				assertTrue(e.getMessage().contains("limit2=1"), e.getMessage());
			} finally {
				// Cleared in finally, so the worker thread's datasets are released even when an
				// assertion fails.
				ThreadContext.clear();
			}
			return null;
		});
		Thread thread = new Thread(task);
		thread.start();
		task.get();
	}
}
