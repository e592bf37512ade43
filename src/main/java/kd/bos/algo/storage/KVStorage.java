/*
 * Cache storage that can also test whether a key exists.
 */
package kd.bos.algo.storage;

import java.io.IOException;

public interface KVStorage extends CacheStorage {

	public boolean exists(String key) throws IOException;
}
