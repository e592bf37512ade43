package kd.bos.algo.dataset.store.mm.allocator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import kd.bos.algo.dataset.store.mm.StoreUnitHolder;

/**
 * Holders in added order, oldest popped first, shared between threads. Holders that were closed or
 * spilled leave the queue on the next add, size or pop.
 */
public class SharedStoreUnitHolderLinkedQueue {
	private final ConcurrentLinkedQueue<StoreUnitHolder> holders = new ConcurrentLinkedQueue<>();

	// The counters this queue's holders are charged to; the holders' listeners do the charging.
	private final List<Supplier<AtomicQuoteValue>> quoteValues = new ArrayList<>();

	public SharedStoreUnitHolderLinkedQueue(AtomicQuoteValue... quoteValues) {
		for (AtomicQuoteValue quoteValue : quoteValues) {
			this.quoteValues.add(() -> quoteValue);
		}
	}

	public void addAdditionalQuoteHolder(Supplier<AtomicQuoteValue> quoteValue) {
		quoteValues.add(quoteValue);
	}

	public void add(StoreUnitHolder holder) {
		holders.removeIf(h -> !h.isMemory());
		holders.add(holder);
	}

	/**
	 * The oldest holder still in memory, taken out of the queue; null when none.
	 */
	public StoreUnitHolder popAddFinished() {
		StoreUnitHolder holder;
		while ((holder = holders.poll()) != null) {
			if (holder.isMemory()) {
				return holder;
			}
		}
		return null;
	}

	public int size() {
		holders.removeIf(h -> !h.isMemory());
		return holders.size();
	}

	void clear() {
		holders.clear();
	}
}
