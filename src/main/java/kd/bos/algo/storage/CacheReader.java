/*
 * Reads stored byte values by key, one at a time or in batches; getMeta falls back to get.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.util.List;

public interface CacheReader {

	default byte[] getMeta(String key) throws IOException {
		return get(key);
	}
	

	byte[] get(String key) throws IOException;

	List<byte[]> get(String[] keys) throws IOException;
	
}
