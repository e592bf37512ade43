package kd.bos.algo.dataset.store.mm;

/**
 * Told when a store takes or gives back quotes of memory.
 */
public interface QuoteListener {

	/**
	 * Throws MemoryAllocateException when the quotes cannot be had.
	 */
	void quoteInc(int quote);

	void quoteDec(int quote);
}
