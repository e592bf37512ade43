/*
 * Cache writer that also exposes a string-to-string map from getUrls.
 */
package kd.bos.algo.storage;

import java.util.Map;

public interface TempFileWriter extends CacheWriter{
	
	public Map<String, String> getUrls();

	
}
