/*
 * Writes byte values by key and flushes them; putMeta falls back to put unless overridden.
 */
package kd.bos.algo.storage;

import java.io.IOException;

public interface CacheWriter {

	default String putMeta(String key, byte[] content) throws IOException {
		return put(key, content);
	}

	String put(String key, byte[] content) throws IOException;

	void flush() throws IOException;
	
	//TODO: 在底层写入数据时raise haserror代替
	boolean hasFlushed();

}
