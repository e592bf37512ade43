// Stand-in for the platform's redis factory: one Jedis pool per url (e.g. "redis://127.0.0.1:6379").
package kd.bos.redis;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPool;

public class RedisFactory {
	private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

	public static JedisClient getJedisClient(String url) {
		return new JedisClient(POOLS.computeIfAbsent(url, u -> new JedisPool(URI.create(u))).getResource());
	}
}
