// Stand-in for the platform's redis client: hands each call on to a pooled Jedis connection; close() returns it.
package kd.bos.redis;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {
	private final Jedis jedis;

	JedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	public long del(byte[] key) {
		return jedis.del(key);
	}

	public boolean exists(byte[] key) {
		return jedis.exists(key);
	}

	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return jedis.hmset(key, hash);
	}

	public long expire(byte[] key, long seconds) {
		return jedis.expire(key, seconds);
	}

	public byte[] hget(byte[] key, byte[] field) {
		return jedis.hget(key, field);
	}

	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return jedis.hmget(key, fields);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
