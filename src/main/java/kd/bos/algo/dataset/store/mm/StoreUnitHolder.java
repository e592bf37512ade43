package kd.bos.algo.dataset.store.mm;

import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * Holds the rows of a store in a unit. A Spiller may switch a memory unit to a spill unit from
 * another thread at any time: the rows move under the memory unit's lock, and a row the closed
 * memory unit refuses goes to the new unit, so none is lost or reordered.
 */
public class StoreUnitHolder {
	private volatile StoreUnit unit;
	private volatile boolean closed;

	public StoreUnitHolder(StoreUnit unit) {
		this.unit = unit;
	}

	/**
	 * False when the unit refuses the row.
	 */
	public boolean addRow(Row row) {
		StoreUnit u;
		do {
			u = unit;
			if (u.addRow(row)) {
				return true;
			}
		} while (u != unit);
		return false;
	}

	public boolean isMemory() {
		return !closed && unit instanceof MemUnit;
	}

	public Iterator<Row> iterator() {
		// a unit spilled meanwhile reads empty once closed: read the new unit then
		StoreUnit u;
		Iterator<Row> iter;
		do {
			u = unit;
			iter = u.iterator();
		} while (u != unit);
		return iter;
	}

	/**
	 * Sorts the rows of a memory holder.
	 */
	public void doSort(Comparator<Row> comparator) {
		StoreUnit u;
		do {
			u = unit;
			if (u instanceof MemUnit && ((MemUnit) u).doSort(comparator)) {
				return;
			}
		} while (u != unit);
		throw new UnsupportedOperationException("Only rows held in memory are sorted by their holder.");
	}

	/**
	 * Quotes held in memory.
	 */
	public int getQuote() {
		StoreUnit u = unit;
		return u instanceof MemUnit ? ((MemUnit) u).getQuote() : 0;
	}

	/**
	 * Moves the rows of a memory holder to a spill unit; false when the holder is not in memory.
	 */
	boolean spill() {
		StoreUnit u = unit;
		if (!(u instanceof MemUnit)) {
			return false;
		}
		MemUnit mem = (MemUnit) u;
		synchronized (mem) {
			if (closed || unit != mem) {
				return false;
			}
			SpillUnit spillUnit = new SpillUnit(mem.rowMeta);
			try {
				Iterator<Row> iter = mem.iterator();
				while (iter.hasNext()) {
					spillUnit.addRow(iter.next());
				}
			} catch (RuntimeException e) {
				spillUnit.close();
				throw e;
			}
			unit = spillUnit;
			mem.close();
			return true;
		}
	}

	public void close() {
		closed = true;
		// a spill that ran meanwhile leaves a new unit to close as well
		StoreUnit u;
		do {
			u = unit;
			u.close();
		} while (u != unit);
	}
}
