package kd.bos.algo.dataset.store.mm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows in memory, charging the listener one quote each time a block of oneQuoteRows rows starts. A
 * row is refused when the listener has no quote left, when capacity rows are held, and once the
 * unit is closed (as when its holder spilled it).
 */
public class MemUnit implements StoreUnit {
	final RowMeta rowMeta;
	private final int capacity;
	private final int oneQuoteRows;
	private final QuoteListener listener;
	// null once closed; iterators handed out keep the list they read
	private List<Row> rows = new ArrayList<>();
	private int quote;

	public MemUnit(RowMeta rowMeta, int capacity, int oneQuoteRows, QuoteListener listener) {
		this.rowMeta = rowMeta;
		this.capacity = capacity;
		this.oneQuoteRows = oneQuoteRows;
		this.listener = listener;
	}

	public MemUnit(RowMeta rowMeta, int oneQuoteRows, QuoteListener listener) {
		this(rowMeta, Integer.MAX_VALUE, oneQuoteRows, listener);
	}

	@Override
	public boolean addRow(Row row) {
		synchronized (this) {
			if (rows == null || rows.size() >= capacity) {
				return false;
			}
			if (rows.size() < quote * oneQuoteRows) {
				rows.add(row);
				return true;
			}
		}
		// A new block starts. The quote is charged outside the lock, as the listener may spill
		// this very unit.
		try {
			listener.quoteInc(1);
		} catch (MemoryAllocateException e) {
			return false;
		}
		synchronized (this) {
			if (rows != null) {
				quote++;
				rows.add(row);
				return true;
			}
		}
		// closed while the quote was charged
		listener.quoteDec(1);
		return false;
	}

	@Override
	public synchronized Iterator<Row> iterator() {
		if (rows == null) {
			return Collections.emptyIterator();
		}
		List<Row> list = rows;
		int count = list.size();
		return new Iterator<Row>() {
			private int i;

			@Override
			public boolean hasNext() {
				return i < count;
			}

			@Override
			public Row next() {
				if (i >= count) {
					throw new NoSuchElementException();
				}
				return list.get(i++);
			}
		};
	}

	/**
	 * False when the unit is closed.
	 */
	synchronized boolean doSort(Comparator<Row> comparator) {
		if (rows == null) {
			return false;
		}
		rows.sort(comparator);
		return true;
	}

	public synchronized int getQuote() {
		return quote;
	}

	/**
	 * Gives the quotes back.
	 */
	@Override
	public void close() {
		int q;
		synchronized (this) {
			if (rows == null) {
				return;
			}
			rows = null;
			q = quote;
			quote = 0;
		}
		listener.quoteDec(q);
	}
}
