/*
 * Keeps rows in a spill file through one SpillWriter: every row is appended and accepted,
 * iteration reads back the rows written so far, and close hands on to the writer.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;

/**
 * Rows in a spill file under algo.io.tmp.dirs; close() removes the file.
 */
public class SpillUnit implements StoreUnit {
	private final SpillWriter writer;

	public SpillUnit(RowMeta rowMeta) {
		this.writer = SpillWriterFactory.createSpill(rowMeta);
	}

	@Override
	public boolean addRow(Row row) {
		writer.writeRow(row);
		return true;
	}

	@Override
	public Iterator<Row> iterator() {
		return writer.iterator();
	}

	@Override
	public void close() {
		writer.close();
	}
}
