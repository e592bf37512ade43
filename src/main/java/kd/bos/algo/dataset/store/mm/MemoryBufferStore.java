/*
 * Row buffer that starts on a memory-only holder from the allocator. When that holder refuses a
 * row, it copies the rows into a spill-only holder and keeps writing there. If a comparator is
 * given, the rows are sorted on the first read: in place while they are in memory, or in an
 * in-heap list once they have spilled. The size counts every accepted row, whichever holder it
 * went to.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.dataset.store.SortableStore;

public final class MemoryBufferStore extends AbstractStore implements SortableStore {
	private final Comparator<Row> sortComparator;
	private final StoreUnitAllocator storeUnitAllocator;
	private int size = 0;
	/**
	 * The current holder; it is replaced by a spill holder the first time addRow refuses a row.
	 */
	StoreUnitHolder holder;
	/**
	 * Set by doSort so that later reads do not sort again.
	 */
	private boolean sorted;
	/**
	 * Filled only when sorting a holder that has spilled.
	 */
	private ArrayList<Row> sortedList;

	public MemoryBufferStore(StoreUnitAllocator storeUnitAllocator, RowMeta rowMeta, Comparator<Row> sortComparator) {
		super(rowMeta);
		this.storeUnitAllocator = storeUnitAllocator;
		this.sortComparator = sortComparator;
		holder = storeUnitAllocator.allocateMemoryOnly(rowMeta);
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (sortComparator != null && !sorted) {
			doSort();
		}

		// without a comparator a spilled holder is never copied into sortedList
		if (holder.isMemory() || sortedList == null) {
			return holder.iterator();
		}

		return sortedList.iterator();
	}

	@Override
	public void doSort() {
		if (holder.isMemory()) {
			// A memory holder is sorted in place.
			holder.doSort(sortComparator);
		} else {
			// Spilled rows are read back into one list to be sorted, so they are all held in
			// memory at that point.
			sortedList = new ArrayList<>();
			Iterator<Row> iter = holder.iterator();
			while (iter.hasNext()) {
				sortedList.add(iter.next());
			}

			sortedList.sort(sortComparator);
		}
		sorted = true;
	}

	@Override
	public final void write(Iterator<Row> iter) {
		while (iter.hasNext()) {
			write(iter.next());
		}
	}

	@Override
	public final void write(Row row) {
		if (holder.addRow(row)) {
			size++;
		} else {
			// For example, if the holder refuses row 501, rows 1 to 500 are copied into the spill
			// holder, row 501 is added there, and size becomes 501.
			StoreUnitHolder spillHolder = storeUnitAllocator.allocateSpillOnly(rowMeta);
			Iterator<Row> iter = holder.iterator();
			while (iter.hasNext()) {
				spillHolder.addRow(iter.next());
			}
			// The old holder is closed only after its rows have been copied.
			holder.close();
			holder = spillHolder;
			holder.addRow(row);
			size++;
		}
	}

	@Override
	public void realClose() {
		holder.close();
		holder = null;
		sortedList = null;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}

}
