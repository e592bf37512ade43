/*
 * Order store that keeps up to a configured number of rows in a comparator-sorted memory buffer
 * and moves to an external sort merger when the input holds more. On overflow, the buffer's rows
 * go to the merger first, the buffer is closed, and the remaining input follows into the same
 * merger. Reads and size end the merger input once with writeEof. The store registers itself with
 * the thread context when built and removes itself in realClose.
 */
package kd.bos.algo.dataset.store.mm;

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

public class MMOrderStore extends AbstractStore {
	private static final long serialVersionUID = 5437528116901485019L;
	private final OrderItem[] orderItems;
	private MemoryBufferStore heapStore;
	private TashaSortMerger merger;
	private boolean closed;
	private boolean hasMergeEof;

	/**
	 * Row limit taken from SORTMERGE_BUFFER_SIZE, the same setting that sizes each merger buffer.
	 */
	private final int heapMaxRows;
	/**
	 * Number of rows written to the buffer; size() reports it while no merger exists.
	 */
	private int heapSize;

	public MMOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		super(rowMeta);
		this.orderItems = orderItems;
		ThreadContext.getCurrent().addStore(this);

		this.heapMaxRows = AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt();

		this.heapStore = MMFactory.createMemeryBufferStore(rowMeta, new RowOrderComparator(rowMeta, orderItems));
		this.refer(this);
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (merger == null) {
			// The buffer store sorts its rows with the order comparator when they are read.
			return heapStore.getRowIterator();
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

	@Override
	public void write(Iterator<Row> iter) {
		if (merger != null) {
			merger.writeInput(iter);
			return;
		}
		// For example, with a limit of 10000 and 25000 input rows, 10000 rows go to the buffer and
		// 15000 are left for the merger.
		while (heapSize < heapMaxRows && iter.hasNext()) {
			heapStore.write(iter.next());
			heapSize++;
		}

		// If the input ends exactly at the limit, nothing is left over and everything stays in
		// memory.
		if (iter.hasNext()) {
			// The buffered rows are handed over before the buffer is closed, then the rest of the
			// input is written.
			writeToMerger(rowMeta, heapStore.getRowIterator());
			heapStore.close();
			writeToMerger(rowMeta, iter);
		}
	}

	@Override
	public void write(Row row) {
		throw new UnsupportedOperationException();
	}

	private void writeToMerger(RowMeta rowMeta, Iterator<Row> iter) {
		try {
			// The merger is created once, so the second writeToMerger call adds to the same merger.
			if (merger == null) {
				// Unlike the heap-limited store, this merger is built from the order items rather
				// than from an explicit comparator.
				merger = new TashaSortMerger(rowMeta, orderItems, AlgoConfiguration.SORTMERGE_BUFFER_NUMBER.getInt(),
						AlgoConfiguration.SORTMERGE_BUFFER_SIZE.getInt());
			}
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
		return merger == null;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int size() {
		checkClosed();
		if (merger == null) {
			return heapSize;
		}
		// Counting merged rows ends the merger input, so no more rows can be written afterwards.
		ensureMergeEof();
		return merger.getRowCount();
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	private void ensureMergeEof() {
		if (!hasMergeEof) {
			merger.writeEof();
			hasMergeEof = true;
		}
	}

}
