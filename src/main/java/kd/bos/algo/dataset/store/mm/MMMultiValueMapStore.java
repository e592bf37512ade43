/*
 * Keeps a list of values per key in the map of MMHashMapStore, charging each put to the listener
 * before the value is added.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.dataset.store.MultiValueMapStore;

/**
 * Keeps every value put under a key, charged to the listener as MMHashMapStore.
 */
public class MMMultiValueMapStore<K, V> extends MMHashMapStore<K, List<V>> implements MultiValueMapStore<K, V> {

	public MMMultiValueMapStore(int fieldCount, QuoteListener listener) {
		super(fieldCount, listener);
	}

	@Override
	public void put(K key, V value) {
		// Charged first, so a MemoryAllocateException leaves the map unchanged.
		charge();
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	@Override
	public List<V> get(K key) {
		List<V> values = map.get(key);
		return values == null ? Collections.emptyList() : values;
	}
}
