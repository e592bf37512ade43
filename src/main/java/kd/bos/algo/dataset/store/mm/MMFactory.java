package kd.bos.algo.dataset.store.mm;

import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.mm.allocator.StoreUnitAllocatorByQueue;

/**
 * The memory manager of the process: one allocator, made on first use, and its spillers.
 */
public class MMFactory {
	private static final QuoteCalculator quoteCalculator = new QuoteCalculator();
	private static final Spiller syncSpiller = new Spiller(null);
	private static final Spiller asyncSpiller = new Spiller(createSpillPool());

	private static class AllocatorHolder {
		static final StoreUnitAllocator allocator = new StoreUnitAllocatorByQueue();
	}

	/**
	 * algo.mm.spill.async.threadpool.size daemon threads; a spill is refused once
	 * algo.mm.spill.async.queuesize spills wait.
	 */
	private static ThreadPoolExecutor createSpillPool() {
		int size = AlgoConfiguration.MM_SPILL_ASYNC_THREADPOOL_SIZE.getInt();
		ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
				new ArrayBlockingQueue<>(AlgoConfiguration.MM_SPILL_ASYNC_QUEUESIZE.getInt()), r -> {
					Thread t = new Thread(r, "Algo-MM-Spill");
					t.setDaemon(true);
					return t;
				});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/**
	 * A buffer store over the process's allocator; sorted when read if a comparator is given.
	 */
	public static MemoryBufferStore createMemeryBufferStore(RowMeta rowMeta, Comparator<Row> comparator) {
		return new MemoryBufferStore(getStoreUnitAllocator(), rowMeta, comparator);
	}

	public static StoreUnitAllocator getStoreUnitAllocator() {
		return AllocatorHolder.allocator;
	}

	public static Spiller getSyncSpiller() {
		return syncSpiller;
	}

	public static Spiller getAsyncSpiller() {
		return asyncSpiller;
	}

	public static QuoteCalculator getQuoteCalculator() {
		return quoteCalculator;
	}
}
