// Stand-in for the platform's cache config keys: names the system property holding a region's sessionless cache url.
package kd.bos.cache;

public class CacheConfigKeys {
	public static String getSessionlessConfigKey(String region) {
		return region == null ? "cache.sessionless.url" : "cache.sessionless." + region + ".url";
	}
}
