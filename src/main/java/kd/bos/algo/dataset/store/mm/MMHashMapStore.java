package kd.bos.algo.dataset.store.mm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.config.AlgoConfiguration;

/**
 * A map in memory charged to a listener: each value put counts fieldCount cells, and one quote is
 * taken per oneQuoteCells cells. close() gives the quotes back.
 */
public class MMHashMapStore<K, V> {
	protected final Map<K, V> map = new HashMap<>();
	private final int fieldCount;
	private final QuoteListener listener;
	private final int oneQuoteCells = AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
	private long cells;
	private int quote;

	public MMHashMapStore(int fieldCount, QuoteListener listener) {
		this.fieldCount = fieldCount;
		this.listener = listener;
	}

	/**
	 * Counts one more value; throws MemoryAllocateException when no quote is left.
	 */
	protected void charge() {
		while (cells + fieldCount > (long) quote * oneQuoteCells) {
			listener.quoteInc(1);
			quote++;
		}
		cells += fieldCount;
	}

	public void close() {
		map.clear();
		listener.quoteDec(quote);
		quote = 0;
		cells = 0;
	}
}
