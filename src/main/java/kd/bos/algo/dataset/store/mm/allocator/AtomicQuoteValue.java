package kd.bos.algo.dataset.store.mm.allocator;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A count of quotes in use, shared between threads.
 */
public class AtomicQuoteValue {
	private final AtomicInteger value = new AtomicInteger();

	public void inc(int quote) {
		value.addAndGet(quote);
	}

	public void dec(int quote) {
		value.addAndGet(-quote);
	}

	public int getValue() {
		return value.get();
	}
}
