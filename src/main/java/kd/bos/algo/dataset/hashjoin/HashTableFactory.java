package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.HashTable;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.store.mm.MMFactory;

public class HashTableFactory {

	/**
	 * A table of the dataset's rows under the value of field keyIndex, kept in a map store
	 * charged to the memory quotas.
	 */
	public static HashTable createHashTable(AbstractDataSet dataSet, int keyIndex) {
		return new StoreHashTable(dataSet, keyIndex,
				MMFactory.getStoreUnitAllocator().allocateMultiValueMapStore(dataSet.getRowMeta().getFieldCount()));
	}
}
