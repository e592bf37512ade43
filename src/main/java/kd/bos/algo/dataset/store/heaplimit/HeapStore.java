package kd.bos.algo.dataset.store.heaplimit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;

/**
 * Rows held on the heap, up to a maximum count. Iterators handed out keep their own list, so
 * close() does not break them.
 */
public class HeapStore {
	private final Comparator<Row> comparator;

	private final int maxRows;

	private List<Row> rows = new ArrayList<>();

	private boolean sorted;

	HeapStore(Comparator<Row> comparator, int maxRows) {
		this.comparator = comparator;
		this.maxRows = maxRows;
	}

	/**
	 * Takes rows until the store is full; returns the first row that did not fit, or null when
	 * every row fit.
	 */
	public Row writeIterator(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			if (rows.size() >= maxRows) {
				return row;
			}
			rows.add(row);
			sorted = false;
		}
		return null;
	}

	public int getRowCount() {
		return rows.size();
	}

	public Iterator<Row> getResultIterator() {
		if (!sorted) {
			rows.sort(comparator);
			sorted = true;
		}
		return rows.iterator();
	}

	public Iterator<Row> getOriginalIterator() {
		return rows.iterator();
	}

	public void close() {
		rows = new ArrayList<>();
	}
}
