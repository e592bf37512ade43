/*
 * Named storage backend that creates writers with a timeout, opens readers and deletes entries by
 * key.
 */
package kd.bos.algo.storage;

import java.io.IOException;

public interface CacheStorage {

	public abstract String getName();

	public abstract CacheWriter create(String key, long timeout) throws IOException;

	public abstract CacheReader open(String key) throws IOException;

	public abstract boolean delete(String key) throws IOException;

}
