package kd.bos.algo.dataset.store.mm.allocator;

import kd.bos.algo.dataset.store.mm.StoreUnitHolder;

/**
 * The holders of one thread and the quotes that thread holds, against its maximum.
 */
public class SimpleStoreUnitHolderLinkedQueue {
	private final int maxQuote;
	private final AtomicQuoteValue currentQuote = new AtomicQuoteValue();
	private final SharedStoreUnitHolderLinkedQueue holders = new SharedStoreUnitHolderLinkedQueue(currentQuote);

	public SimpleStoreUnitHolderLinkedQueue(int maxQuote) {
		this.maxQuote = maxQuote;
	}

	public int quoteAvailable() {
		return maxQuote - currentQuote.getValue();
	}

	public AtomicQuoteValue getCurrentQuote() {
		return currentQuote;
	}

	public void add(StoreUnitHolder holder) {
		holders.add(holder);
	}

	/**
	 * The oldest holder still in memory, taken out of the queue; null when none.
	 */
	public StoreUnitHolder popAddFinished() {
		return holders.popAddFinished();
	}

	/**
	 * Lets go of the holders; they stay in the shared queues.
	 */
	public void release() {
		holders.clear();
	}
}
