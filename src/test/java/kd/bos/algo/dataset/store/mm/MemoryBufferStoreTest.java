/*
 * Tests MemoryBufferStore and its StoreUnitHolder. Rows that fit stay in memory, are charged to
 * the allocator's quotes and come back in write order. Rows past a thread's cell quota spill to
 * temp files yet all come back, sorted when a comparator is given. A spill that fires while a
 * quote is being charged must lose neither rows nor quotes. stat reads counters from the
 * allocator's stats text, and tests compare them before and after, because the counters are global
 * to MMFactory.
 */
package kd.bos.algo.dataset.store.mm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.StringType;

class MemoryBufferStoreTest {
	/**
	 * row(i) makes (i, "n" + i), so the id alone shows the order rows come back in.
	 */
	private static final RowMeta META = new RowMeta(new Field("id", new IntegerType()), new Field("name", new StringType()));

	private static Row row(int i) {
		return RowFactory.createRow(META, new Object[] { i, "n" + i });
	}

	/**
	 * Writes ids 0 to rows - 1 in order; a null comparator keeps that write order.
	 */
	private static MemoryBufferStore filled(Comparator<Row> comparator, int rows) {
		MemoryBufferStore store = MMFactory.createMemeryBufferStore(META, comparator);
		for (int i = 0; i < rows; i++) {
			store.write(row(i));
		}
		return store;
	}

	private static List<Integer> ids(Iterator<Row> iter) {
		List<Integer> ids = new ArrayList<>();
		iter.forEachRemaining(r -> ids.add((Integer) r.get(0)));
		return ids;
	}

	/**
	 * range(3, true) gives [2, 1, 0]; range(3, false) gives [0, 1, 2].
	 */
	private static List<Integer> range(int n, boolean desc) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			ids.add(desc ? n - 1 - i : i);
		}
		return ids;
	}

	private static int stat(String name) {
		// The leading \b stops a match on a longer counter name ending in the same word; the group
		// captures the signed integer after the colon.
		Matcher m = Pattern.compile("\\b" + name + ":(-?\\d+)").matcher(MMFactory.getStoreUnitAllocator().stats());
		// Fails with the counter name when the stats text lacks it.
		assertTrue(m.find(), name);
		return Integer.parseInt(m.group(1));
	}

	// J8: rows stay in memory within the quotas, are charged per quote and come back as written
	@Test
	void keepsRowsInMemoryChargedToTheQuotes() {
		int oneQuoteRows = MMFactory.getQuoteCalculator().calcOneQuoteRows(META);
		// Two full quotes plus one extra row, so three quotes are charged and both counters rise
		// by 3.
		int rows = 2 * oneQuoteRows + 1;
		int before = stat("memoryOnlyQuote");
		int globalBefore = stat("globalQuote");
		MemoryBufferStore store = filled(null, rows);
		assertTrue(store.holder.isMemory());
		assertEquals(before + 3, stat("memoryOnlyQuote"));
		assertEquals(globalBefore + 3, stat("globalQuote"));
		assertEquals(rows, store.size());
		assertEquals(range(rows, false), ids(store.getRowIterator()));
		store.close();
		// Closing the store must return all three quotes.
		assertEquals(before, stat("memoryOnlyQuote"));
		assertEquals(globalBefore, stat("globalQuote"));
	}

	// Past the thread quota the store spills, keeps every row (sorted when asked) and leaves no file.
	@Test
	void spillsPastTheThreadQuotaAndKeepsEveryRow(@TempDir File dir) throws Exception {
		int oneQuoteRows = MMFactory.getQuoteCalculator().calcOneQuoteRows(META);
		int rows = 4 * oneQuoteRows;
		// The thread may hold only three quotes' worth of cells, while each store needs four, so
		// both stores must spill.
		System.setProperty("algo.mm.limit.threadMaxCells",
				String.valueOf(3 * AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt()));
		// Spill files go to the temp folder, which must be empty once the stores are closed.
		System.setProperty("algo.io.tmp.dirs", dir.getPath());
		try {
			// a new thread, as a thread's quota is read when it first allocates
			FutureTask<Void> task = new FutureTask<>(() -> {
				MemoryBufferStore plain = filled(null, rows);
				// Negating the id sorts the rows high to low, so this store must return ids in
				// descending order.
				MemoryBufferStore sorted = filled(Comparator.comparing(r -> -(Integer) r.get(0)), rows);
				assertFalse(plain.holder.isMemory());
				assertFalse(sorted.holder.isMemory());
				assertEquals(rows, plain.size());
				assertEquals(range(rows, false), ids(plain.getRowIterator()));
				assertEquals(range(rows, true), ids(sorted.getRowIterator()));
				plain.close();
				sorted.close();
				return null;
			});
			Thread thread = new Thread(task);
			thread.start();
			// get() rethrows any assertion failure from the worker thread, so the test fails with
			// it.
			task.get();
			assertEquals(0, dir.list().length);
		} finally {
			// Cleared in finally, so a failure does not leave the quota or the folder set for
			// other tests.
			System.clearProperty("algo.mm.limit.threadMaxCells");
			System.clearProperty("algo.io.tmp.dirs");
		}
	}

	// A spill that runs while the owner charges a quote (the allocator spills the thread's own
	// holders) must lose no row nor quote.
	@Test
	void holderSpilledWhileAddingKeepsRowsAndQuotes() {
		// The net number of quotes charged so far, up minus down.
		AtomicInteger quotes = new AtomicInteger();
		// A one-element array lets the listener reach the holder while it is still being built.
		StoreUnitHolder[] holder = new StoreUnitHolder[1];
		holder[0] = new StoreUnitHolder(new MemUnit(META, 10, new QuoteListener() {
			@Override
			public void quoteInc(int quote) {
				// When the net charge reaches 2, the holder is spilled at once, from inside
				// quoteInc, in the middle of an addRow.
				if (quotes.addAndGet(quote) == 2) {
					MMFactory.getSyncSpiller().write(holder[0]);
				}
			}

			@Override
			public void quoteDec(int quote) {
				quotes.addAndGet(-quote);
			}
		}));
		for (int i = 0; i < 30; i++) {
			// Every addRow must still report success, including the one during which the spill
			// ran.
			assertTrue(holder[0].addRow(row(i)));
		}
		assertFalse(holder[0].isMemory());
		// After the spill, every charged quote must have been returned.
		assertEquals(0, quotes.get());
		assertEquals(range(30, false), ids(holder[0].iterator()));
		holder[0].close();
	}
}
