package kd.bos.algo.dataset.store.heaplimit;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;

public class HeapStoreFactory {

	/**
	 * A heap store for a sort, holding at most algo.heapcache.sortMaxRows rows.
	 */
	public static HeapStore createHeapOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		return new HeapStore(new RowOrderComparator(rowMeta, orderItems),
				AlgoConfiguration.HEAPCACHE_MAXROWS_SORT.getInt());
	}
}
