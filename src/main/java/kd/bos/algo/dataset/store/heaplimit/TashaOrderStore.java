/*
 * Order store that first buffers rows in a heap-limited store and switches to an external sort
 * merger once that store rejects a row. On overflow, the merger receives the rows already
 * buffered, then the rejected row, then the rest of the input, so no row is lost. Reading rows or
 * asking for the size ends the merger input with a single writeEof. The store registers itself
 * with the thread context when built and removes itself in realClose.
 */
package kd.bos.algo.dataset.store.heaplimit;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.dataset.store.sort.TashaSortMerger;
import kd.bos.algo.env.ThreadContext;

public class TashaOrderStore extends AbstractStore {
	private static final long serialVersionUID = 5437528116901485019L;
	private final OrderItem[] orderItems;
	/**
	 * Holds all rows until its limit is hit; it is closed once its rows are handed to the merger.
	 */
	private HeapStore heapStore;

	/**
	 * Null until the first overflow; once set, every later write goes straight to it.
	 */
	private TashaSortMerger merger;
	/**
	 * Makes sure writeEof is sent only once, even when both size and getRowIterator0 end the
	 * input.
	 */
	private boolean hasMergeEof;

	private boolean closed;

	public TashaOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		super(rowMeta);
		this.orderItems = orderItems;
		ThreadContext.getCurrent().addStore(this);

		this.heapStore = HeapStoreFactory.createHeapOrderStore(rowMeta, orderItems);
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (merger == null) {
			// With no overflow, the heap store alone yields the sorted result.
			return heapStore.getResultIterator();
		}
		try {
			ensureMergeEof();
			Iterator<Row> iter = merger.getIterator();
			iter = new AutoCloseIterator(this, iter);

			return iter;
		} catch (InterruptedException e) {
			throw new AlgoException(e);
		}
	}

	private void ensureMergeEof() {
		if (!hasMergeEof) {
			merger.writeEof();
			hasMergeEof = true;
		}
	}

	@Override
	public void write(Iterator<Row> iter) {
		if (merger != null) {
			merger.writeInput(iter);
			return;
		}
		// writeIterator returns the first row it could not take, or null when every row fit.
		Row failedRow = heapStore.writeIterator(iter);
		if (failedRow != null) {
			if (heapStore.getRowCount() > 0) {
				Iterator<Row> originIter = heapStore.getOriginalIterator();
				// For example, if 1000 rows are buffered and row 1001 is refused, the merger gets
				// those 1000, then row 1001, then whatever the input still holds.
				iter = Iterators.concat(originIter, Iterators.singletonIterator(failedRow), iter);

				heapStore.close();
			} else {
				// Nothing was buffered, so only the refused row and the remaining input are passed
				// on.
				iter = Iterators.concat(Iterators.singletonIterator(failedRow), iter);
			}

			writeToMerger(this.rowMeta, iter);
		}
	}

	private void writeToMerger(RowMeta rowMeta, Iterator<Row> iter) {
		try {
			// The comparator is built from the same order items, so merged output follows the heap
			// store's ordering; the buffer count and size come from configuration.
			merger = new TashaSortMerger(rowMeta, new RowOrderComparator(rowMeta, orderItems),
					AlgoConfiguration.SORTMERGE_BUFFER_NUMBER.getInt(), AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt());
			merger.writeInput(iter);
		} catch (Exception e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public void realClose() {
		// The closed flag makes repeated closes harmless and unregisters the store only once.
		if (!closed) {
			ThreadContext.getCurrent().removeStore(this);
			closed = true;
			if (heapStore != null) {
				heapStore.close();
			}

			if (merger != null) {
				merger.close();
			}
		}
	}

	@Override
	public boolean isCopyable() {
		// Copyable only while all rows are still in the heap store.
		return merger == null;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public void write(Row row) {
		// Rows can only be added in bulk through write(Iterator).
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		checkClosed();
		if (merger == null) {
			return heapStore.getRowCount();
		}
		// Counting merged rows ends the merger input, so no more rows can be written afterwards.
		ensureMergeEof();
		return merger.getRowCount();
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

}
