/*
 * KV storage whose readers can also return a key's value as an input stream or as a string.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.io.InputStream;

public interface KVStorageCeph extends KVStorage{

	@Override
	public KVCephReader open(String key) throws IOException;
	
	public interface KVCephReader extends CacheReader {

		InputStream get_inputstream(String key) throws IOException;

		String get_is_Content(String key) throws IOException;
	}

}
