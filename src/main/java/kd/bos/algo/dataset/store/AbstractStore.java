package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Base of the stores: reading checks that the store is open, and close() releases it once.
 */
public abstract class AbstractStore implements Store {
	protected RowMeta rowMeta;

	private boolean closed;

	private Object owner;

	public AbstractStore(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	protected abstract Iterator<Row> getRowIterator0();

	protected abstract void realClose();

	/**
	 * Keeps the object that owns this store reachable until the store is closed.
	 */
	protected void refer(Object owner) {
		this.owner = owner;
	}

	protected void checkClosed() {
		if (closed) {
			throw new AlgoException("Store is closed.");
		}
	}

	@Override
	public Iterator<Row> getRowIterator() {
		checkClosed();
		return getRowIterator0();
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			owner = null;
			realClose();
		}
	}
}
