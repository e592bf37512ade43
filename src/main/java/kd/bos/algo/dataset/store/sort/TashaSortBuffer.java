package kd.bos.algo.dataset.store.sort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A buffer of at most maxRowCount rows that the sort merger fills, sorts, spills and reuses.
 */
public class TashaSortBuffer implements Iterable<Row> {
	private final RowOrderComparator comparator;

	private final int maxRowCount;

	private List<Row> rows = new ArrayList<>();

	public TashaSortBuffer(RowMeta rowMeta, RowOrderComparator comparator, int maxRowCount) {
		this.comparator = comparator;
		this.maxRowCount = maxRowCount;
	}

	/**
	 * Returns false, keeping nothing, when the buffer is full.
	 */
	public boolean addRow(Row row) {
		if (rows.size() >= maxRowCount) {
			return false;
		}
		rows.add(row);
		return true;
	}

	public void doSort() {
		rows.sort(comparator);
	}

	public void reset() {
		rows.clear();
	}

	/**
	 * Drops the rows; an iterator handed out before keeps reading its own list.
	 */
	public void close() {
		rows = new ArrayList<>();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}
}
