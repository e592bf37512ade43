package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.mm.allocator.AtomicQuoteValue;

/**
 * Turns the cell limits of algo.mm.limit.* and algo.mm.allocate.* into quotes and rows; a quote is
 * oneQuoteCells cells. The settings are read on each call.
 */
public class QuoteCalculator {

	QuoteCalculator() {
	}

	/**
	 * Rows that one quote holds, at least 1.
	 */
	public int calcOneQuoteRows(RowMeta rowMeta) {
		return Math.max(1, AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt() / rowMeta.getFieldCount());
	}

	/**
	 * Rows that one block holds.
	 */
	public int calcBlockRows(RowMeta rowMeta) {
		return AlgoConfiguration.MM_ALLOCATE_ONEBLOCKCELLS.getInt() / rowMeta.getFieldCount();
	}

	/**
	 * Quotes left under the global limit when the given value is in use.
	 */
	public int globalAvailable(AtomicQuoteValue globalQuote) {
		return getGlobalMaxQuote() - globalQuote.getValue();
	}

	public int getThreadMaxQuote() {
		return AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt() / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
	}

	public int getGlobalMaxQuote() {
		return AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt() / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
	}
}
