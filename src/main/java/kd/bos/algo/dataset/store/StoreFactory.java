package kd.bos.algo.dataset.store;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.heaplimit.TashaOrderStore;
import kd.bos.algo.dataset.store.mm.MMOrderStore;

public class StoreFactory {

	/**
	 * A store that gives its rows back sorted: under the memory manager when algo.mm.enable is set.
	 */
	public static Store createOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		if (AlgoConfiguration.MM_ENABLE.getBoolean()) {
			return new MMOrderStore(rowMeta, orderItems);
		}
		return new TashaOrderStore(rowMeta, orderItems);
	}
}
