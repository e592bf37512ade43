// Stand-in for the platform's distributed sessionless cache: an in-memory map whose entries expire.
package kd.bos.cache;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	// key -> (value, expiry time in ms)
	private final Map<String, Map.Entry<String, Long>> entries = new ConcurrentHashMap<>();

	public void put(String key, String value, int timeoutSeconds) {
		entries.put(key, new SimpleImmutableEntry<>(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
	}

	public String get(String key) {
		Map.Entry<String, Long> e = entries.get(key);
		if (e == null)
			return null;
		if (System.currentTimeMillis() >= e.getValue()) {
			entries.remove(key, e);
			return null;
		}
		return e.getKey();
	}
}
