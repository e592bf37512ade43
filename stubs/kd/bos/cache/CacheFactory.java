// Stand-in for the platform's cache factory: hands out one in-memory cache per region and one temp file cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
