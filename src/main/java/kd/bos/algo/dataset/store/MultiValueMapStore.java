package kd.bos.algo.dataset.store;

import java.util.List;

/**
 * A map that keeps every value put under a key.
 */
public interface MultiValueMapStore<K, V> {

	void put(K key, V value);

	/**
	 * The values put under the key, in order; empty when none.
	 */
	List<V> get(K key);

	void close();
}
