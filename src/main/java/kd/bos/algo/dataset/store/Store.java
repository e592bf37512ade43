package kd.bos.algo.dataset.store;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows written once, then read back through an iterator.
 */
public interface Store extends Closeable {

	void write(Iterator<Row> iter);

	void write(Row row);

	Iterator<Row> getRowIterator();

	int size();

	RowMeta getRowMeta();

	boolean isCopyable();

	boolean isStandalone();

	@Override
	void close();
}
