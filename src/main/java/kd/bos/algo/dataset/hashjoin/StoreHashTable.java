package kd.bos.algo.dataset.hashjoin;

import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.store.MultiValueMapStore;

/**
 * The rows of a dataset in a map store under the value of their key field. Closing the table
 * closes the store and the dataset.
 */
class StoreHashTable implements HashTable {
	private final AbstractDataSet dataSet;
	private final MultiValueMapStore<Object, Row> store;
	private boolean closed;

	StoreHashTable(AbstractDataSet dataSet, int keyIndex, MultiValueMapStore<Object, Row> store) {
		this.dataSet = dataSet;
		this.store = store;
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			store.put(row.get(keyIndex), row);
		}
	}

	@Override
	public List<Row> get(Object key) {
		if (closed) {
			throw new AlgoException("HashTable is closed.");
		}
		return store.get(key);
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			store.close();
			dataSet.close();
		}
	}
}
