package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * Where a StoreUnitHolder keeps its rows: in memory (MemUnit) or in a spill file (SpillUnit).
 */
public interface StoreUnit {

	/**
	 * False when the unit refuses the row.
	 */
	boolean addRow(Row row);

	/**
	 * The rows added so far, in order.
	 */
	Iterator<Row> iterator();

	void close();
}
