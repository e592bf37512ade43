/*
 * Runs a small end-to-end use of the library in a JVM environment. Five unsorted rows become a
 * dataset sorted by id. A second dataset over the same rows is indexed by name for a lookup. The
 * sorted rows are then saved into a cached dataset in the chosen storage and read back by
 * position. The finally block closes the environment and clears the thread context even when a
 * step throws.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.AlgoConfig;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.order.OrderDataSet;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.env.jvm.JvmEnvironment;

/**
 * Sorts a few rows, looks one up by key and caches the sorted rows in the storage type named by
 * the first argument: "local" (default), "kv" (Redis) or "tempfile".
 */
public class AlgoExample {

	public static void main(String[] args) {
		String storageType = args.length > 0 ? args[0] : "local";
		RowMeta meta = new RowMeta(new Field("id", DataType.IntegerType), new Field("name", DataType.StringType),
				new Field("price", DataType.BigDecimalType));
		List<Object[]> rows = Arrays.asList(new Object[] { 3, "pear", "2.50" }, new Object[] { 1, "apple", "1.20" },
				new Object[] { 4, "plum", "0.80" }, new Object[] { 2, "fig", "3.10" }, new Object[] { 5, "kiwi", "0.60" });
		JvmEnvironment env = new JvmEnvironment(new AlgoConfig("example"));
		try {
			// The cast is needed because OrderDataSet takes the base class; sorting on id yields
			// ids 1, 2, 3, 4, 5.
			OrderDataSet sorted = new OrderDataSet((AbstractDataSet) env.createDataSet(rows, meta), new String[] { "id" });
			List<Row> sortedRows = new ArrayList<>();
			while (sorted.hasNext()) {
				Row row = sorted.next();
				sortedRows.add(row);
				System.out.println("sorted: " + Arrays.toString(row.values()));
			}

			// A fresh dataset is made because a dataset is read once and the first one was
			// consumed by the sort.
			HashTable table = env.toHashTable((AbstractDataSet) env.createDataSet(rows, meta), "name");
			// Only the row with id 2 has the name fig, so one line prints.
			for (Row row : table.get("fig")) {
				System.out.println("looked up fig: " + Arrays.toString(row.values()));
			}

			CacheHint hint = new CacheHint();
			hint.setStorageType(storageType);
			// With a page size of 2, the five rows fill three pages: 2, 2 and 1.
			hint.setPageSize(2);
			CachedDataSet.Builder builder = env.createCachedDataSetBuilder(meta, hint);
			builder.append(sortedRows.iterator());
			CachedDataSet cached = builder.build();
			System.out.println("cached " + cached.getRowCount() + " rows in " + storageType + " as " + cached.getCacheId());
			for (Row row : cached.getList(1, 3)) {
				System.out.println("page row: " + Arrays.toString(row.values()));
			}
		} finally {
			env.close();
			ThreadContext.clear();
		}
	}
}
