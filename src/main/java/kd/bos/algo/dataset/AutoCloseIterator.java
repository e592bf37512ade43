package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.store.Store;

/**
 * Reads the rows of a store and closes the store when they run out.
 */
public class AutoCloseIterator implements Iterator<Row> {
	private Store store;
	private final Iterator<Row> iter;

	public AutoCloseIterator(Store store, Iterator<Row> iter) {
		this.store = store;
		this.iter = iter;
	}

	@Override
	public boolean hasNext() {
		if (iter.hasNext()) {
			return true;
		}
		if (store != null) {
			store.close();
			store = null;
		}
		return false;
	}

	@Override
	public Row next() {
		return iter.next();
	}
}
