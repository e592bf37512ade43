/*
 * Hands out row storage units and map stores, and keeps shared quota counters for all of them.
 * Each thread gets a ThreadGod through a thread-local; it owns a holder queue capped at the
 * thread's maximum quota. Memory units are charged through MyQuoteListener. When either the
 * thread's or the global quota runs short, finished memory holders are spilled, first from the
 * thread's queue and then from the global queue, using the async spiller and falling back to the
 * sync spiller. All spilling is serialized on spillLock. Spill-only holders are never charged
 * against any quota.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import java.util.function.Supplier;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.MultiValueMapStore;
import kd.bos.algo.dataset.store.mm.MMFactory;
import kd.bos.algo.dataset.store.mm.MMHashMapStore;
import kd.bos.algo.dataset.store.mm.MMMultiValueMapStore;
import kd.bos.algo.dataset.store.mm.MemUnit;
import kd.bos.algo.dataset.store.mm.MemoryAllocateException;
import kd.bos.algo.dataset.store.mm.QuoteCalculator;
import kd.bos.algo.dataset.store.mm.QuoteListener;
import kd.bos.algo.dataset.store.mm.SpillUnit;
import kd.bos.algo.dataset.store.mm.Spiller;
import kd.bos.algo.dataset.store.mm.StoreUnitAllocator;
import kd.bos.algo.dataset.store.mm.StoreUnitHolder;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public class StoreUnitAllocatorByQueue implements StoreUnitAllocator {
	/**
	 * globalQuote is raised by every listener, memoryOnlyQuote only by memory-only units, and
	 * bigQuote is only read for stats.
	 */
	private final AtomicQuoteValue globalQuote = new AtomicQuoteValue();
	private final AtomicQuoteValue memoryOnlyQuote = new AtomicQuoteValue();
	private final AtomicQuoteValue bigQuote = new AtomicQuoteValue();

	/**
	 * globalQueue is the list of spill candidates for spillGlobal; memoryOnlyQueue only tracks
	 * memory-only holders.
	 */
	private final SharedStoreUnitHolderLinkedQueue globalQueue;
	private final SharedStoreUnitHolderLinkedQueue memoryOnlyQueue;
	private final SharedStoreUnitHolderLinkedQueue bigQueue;

	/**
	 * Each thread's ThreadGod registers itself here, and stats walks this queue.
	 */
	private final CommonLinkedQueue<ThreadGod> threadGodQueue = new CommonLinkedQueue<>();

	private final QuoteCalculator quoteCalculator;

	private final Spiller syncSpiller = MMFactory.getSyncSpiller();
	private final Spiller asyncSpiller = MMFactory.getAsyncSpiller();

	private Logger logger = Logger.getLogger(getClass());

	/**
	 * A ThreadGod is created on a thread's first get.
	 */
	private final ThreadLocal<ThreadGod> threadLocals = ThreadLocals.create(() -> {
		return createThreadGod();
	});

	public StoreUnitAllocatorByQueue() {
		this.globalQueue = new SharedStoreUnitHolderLinkedQueue(globalQuote);
		this.memoryOnlyQueue = new SharedStoreUnitHolderLinkedQueue(globalQuote, memoryOnlyQuote);
		// memoryOnlyQueue also reports the calling thread's current quote, read each time the
		// supplier runs.
		this.memoryOnlyQueue.addAdditionalQuoteHolder(() -> {
			return threadLocals.get().holderQueue.getCurrentQuote();
		});
		this.bigQueue = new SharedStoreUnitHolderLinkedQueue(bigQuote);

		this.quoteCalculator = MMFactory.getQuoteCalculator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public StoreUnitHolder allocateTransferable(RowMeta rowMeta, boolean isStandalone) {
		ThreadGod tg = threadLocals.get();
		// There are three cases. If the thread has at least one quote left and the global quota
		// does too, no spill happens. If only the global quota is short, global holders are
		// spilled. If the thread has none left, its own holders are spilled and a spill-only
		// holder is returned.
		if (tg.holderQueue.quoteAvailable() >= 1) {
			if (this.globalQuoteAvailable() < 1) {
				spillGlobal(asyncSpiller, 1);
			}
		} else {
			spillThreadGod(asyncSpiller, 1, tg.holderQueue);
			return allocateSpillOnly(rowMeta);
		}

		int oneQuoteRows = quoteCalculator.calcOneQuoteRows(rowMeta);
		int capacity = quoteCalculator.calcBlockRows(rowMeta);

		// The unit is charged to this thread's quote and to the global quote.
		MyQuoteListener listener = new MyQuoteListener(tg.holderQueue, () -> {
			return tg.holderQueue.getCurrentQuote();
		}, () -> {
			return globalQuote;
		});

		MemUnit unit = new MemUnit(rowMeta, capacity, oneQuoteRows, listener);
		StoreUnitHolder holder = new StoreUnitHolder(unit);
		// Standalone holders stay out of the thread queue, so only spillGlobal can spill them.
		if (!isStandalone) {
			tg.holderQueue.add(holder);
		}

		this.globalQueue.add(holder);
		return holder;
	}

	@SuppressWarnings("unchecked")
	@Override
	public StoreUnitHolder allocateMemoryOnly(RowMeta rowMeta) {
		ThreadGod tg = threadLocals.get();
		if (tg.holderQueue.quoteAvailable() >= 1) {
			if (this.globalQuoteAvailable() < 1) {
				spillGlobal(asyncSpiller, 1);
			}
		} else {
			// Unlike allocateTransferable, a memory unit is still returned after spilling the
			// thread's holders.
			spillThreadGod(asyncSpiller, 1, tg.holderQueue);
		}

		int oneQuoteRows = quoteCalculator.calcOneQuoteRows(rowMeta);

		MyQuoteListener listener = new MyQuoteListener(tg.holderQueue, () -> {
			return tg.holderQueue.getCurrentQuote();
		}, () -> {
			return globalQuote;
		}, () -> {
			return memoryOnlyQuote;
		});

		MemUnit unit = new MemUnit(rowMeta, oneQuoteRows, listener);
		StoreUnitHolder holder = new StoreUnitHolder(unit);
		// The holder goes only into memoryOnlyQueue, which neither spill method reads, so the
		// allocator never spills it.
		memoryOnlyQueue.add(holder);
		return holder;
	}
	
	@Override
	public <K, V> MMHashMapStore<K, V> allocateHashMapStore(int fieldCount) {
		ThreadGod tg = threadLocals.get();
		// Map stores are charged to the thread and global quotes but are not added to any queue,
		// so they are never spilled here.
		MyQuoteListener listener = new MyQuoteListener(tg.holderQueue, () -> {
			return tg.holderQueue.getCurrentQuote();
		}, () -> {
			return globalQuote;
		});
		return new MMHashMapStore<>(fieldCount, listener);
	}
	
	@Override
	public <K, V> MultiValueMapStore<K, V> allocateMultiValueMapStore(int fieldCount) {
		ThreadGod tg = threadLocals.get();
		MyQuoteListener listener = new MyQuoteListener(tg.holderQueue, () -> {
			return tg.holderQueue.getCurrentQuote();
		}, () -> {
			return globalQuote;
		});
		return new MMMultiValueMapStore<>(fieldCount, listener);
	}

	private class MyQuoteListener implements QuoteListener {
		private final SimpleStoreUnitHolderLinkedQueue threadHolderQueue;

		/**
		 * Suppliers are evaluated at each inc and dec call, so the counters are resolved when
		 * charged.
		 */
		private final Supplier<AtomicQuoteValue>[] quoteValueSuppliers;

		public MyQuoteListener(SimpleStoreUnitHolderLinkedQueue threadHolderQueue,
				Supplier<AtomicQuoteValue>... quoteValueSuppliers) {
			this.threadHolderQueue = threadHolderQueue;
			this.quoteValueSuppliers = quoteValueSuppliers;
		}

		@Override
		public void quoteInc(int quote) {
			// The counters are raised before availability is checked, and this increment is
			// undone before MemoryAllocateException is thrown.
			for (Supplier<AtomicQuoteValue> quoteValue : quoteValueSuppliers) {
				quoteValue.get().inc(quote);
			}

			// For example, with a request of 4 and 1 left for the thread, the thread's holders are
			// spilled. If some quote is still owed, the global queue is spilled for the requested
			// amount. If that still leaves some owed, the call fails.
			int threadQuoteAvailable = threadHolderQueue.quoteAvailable();
			int remainQuote;
			if (threadQuoteAvailable >= quote) {
				if (globalQuoteAvailable() < quote) {
					spillGlobal(asyncSpiller, quote);
				}
			} else {
				remainQuote = spillThreadGod(asyncSpiller, quote, this.threadHolderQueue);
				if (remainQuote > 0) {
					remainQuote = spillGlobal(asyncSpiller, quote);
				}

				if (remainQuote > 0) {
					quoteDec(quote);
					throw new MemoryAllocateException("Can't allocate memory unit.");
				}
			}
		}

		@Override
		public void quoteDec(int quote) {
			for (Supplier<AtomicQuoteValue> quoteValue : this.quoteValueSuppliers) {
				quoteValue.get().dec(quote);
			}
		}

	}

	private int globalQuoteAvailable() {
		return quoteCalculator.globalAvailable(globalQuote);
	}

	private Object spillLock = new Object();

	/**
	 * Returns the quote still owed. Holders that are not in memory are popped without counting.
	 * Each spilled holder subtracts its whole quote, so the result can be negative; for example,
	 * asking for 2 and spilling a holder worth 3 returns -1.
	 */
	private int spillGlobal(Spiller spiller, int quote) {
		synchronized (spillLock) {
			StoreUnitHolder holder = null;
			while (quote > 0) {
				holder = globalQueue.popAddFinished();
				if (holder == null) {
					break;
				}
				if (holder.isMemory()) {
					quote -= holder.getQuote();
					// If the async spiller does not accept the holder, it is written
					// synchronously.
					if (!spiller.write(holder)) {
						syncSpiller.write(holder);
					}
				}
			}
			return quote;
		}
	}

	/**
	 * Works the same way as spillGlobal, but only draws from the given thread's queue.
	 */
	private int spillThreadGod(Spiller spiller, int quote, SimpleStoreUnitHolderLinkedQueue threadHolderQueue) {
		synchronized (spillLock) {
			StoreUnitHolder holder = null;
			while (quote > 0) {
				holder = threadHolderQueue.popAddFinished();
				if (holder == null) {
					break;
				}
				if (holder.isMemory()) {
					quote -= holder.getQuote();
					if (!spiller.write(holder)) {
						syncSpiller.write(holder);
					}
				}
			}
			return quote;
		}
	}

	@Override
	public StoreUnitHolder allocateSpillOnly(RowMeta rowMeta) {
		// No quota is charged and no queue is joined.
		SpillUnit unit = new SpillUnit(rowMeta);
		StoreUnitHolder holder = new StoreUnitHolder(unit);
		return holder;
	}

	private StoreUnitHolder allocateSpill(RowMeta rowMeta, int size) {
		SpillUnit unit = new SpillUnit(rowMeta);
		StoreUnitHolder holder = new StoreUnitHolder(unit);
		return holder;
	}

	private ThreadGod createThreadGod() {
		return new ThreadGod();
	}

	class ThreadGod implements AutoCloseable {
		private final CommonLinkedQueue.Node node;
		private final SimpleStoreUnitHolderLinkedQueue holderQueue;

		public ThreadGod() {
			node = threadGodQueue.add(this);
			// The thread's holder queue is capped at the calculator's per-thread maximum quote.
			holderQueue = new SimpleStoreUnitHolderLinkedQueue(quoteCalculator.getThreadMaxQuote());
		}

		@Override
		public void close() {
			// Releases this thread's node in threadGodQueue and its holder queue.
			node.released();
			holderQueue.release();
		}
	}

	@Override
	public String stats() {
		StringBuilder sb = new StringBuilder();
		// Any failure is logged, and the text built so far is still returned.
		try {
			sb.append("globalMaxQuote:").append(quoteCalculator.getGlobalMaxQuote()).append(",globalQuote:")
					.append(globalQuote.getValue()).append(",memoryOnlyQuote:").append(memoryOnlyQuote.getValue())
					.append(",bigQuote:").append(bigQuote.getValue()).append(",globalQueue:").append(globalQueue.size())
					.append(",memoryOnlyQueue:").append(memoryOnlyQueue.size()).append(",bigQueue:")
					.append(bigQueue.size()).append(",threadGods:").append(threadGodQueue.size())
					.append(",threadQuotes:");
			int total = 0;
			for (ThreadGod tg : threadGodQueue) {
				// Threads without a queue or a current quote are left out of the per-thread list
				// and the total.
				if (tg != null && tg.holderQueue != null && tg.holderQueue.getCurrentQuote() != null) {
					int v = tg.holderQueue.getCurrentQuote().getValue();
					sb.append(v).append(",");
					total += v;
				}
			}
			sb.append("total:").append(total);
		} catch (Exception e) {
			logger.warn("get stats info error.", e);
		}

		return sb.toString();
	}
}
