package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.MultiValueMapStore;

/**
 * Hands out holders and maps charged to the memory quotas.
 */
public interface StoreUnitAllocator {

	/**
	 * A memory holder the allocator may spill when quotes run short.
	 */
	StoreUnitHolder allocateTransferable(RowMeta rowMeta, boolean isStandalone);

	/**
	 * A memory holder that refuses rows when quotes run short.
	 */
	StoreUnitHolder allocateMemoryOnly(RowMeta rowMeta);

	StoreUnitHolder allocateSpillOnly(RowMeta rowMeta);

	<K, V> MMHashMapStore<K, V> allocateHashMapStore(int fieldCount);

	<K, V> MultiValueMapStore<K, V> allocateMultiValueMapStore(int fieldCount);

	/**
	 * The quote counters and queue sizes, as text.
	 */
	String stats();
}
