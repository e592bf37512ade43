/*
 * Keeps cached entries as fields of one Redis hash per id. The writer buffers field values in
 * memory and writes them with HMSET once their total byte size passes a configurable threshold,
 * and the reader fetches one field with HGET or several with HMGET. Each Redis operation gets a
 * client from a URL found in system properties, runs inside a trace span, and closes the client in
 * a finally block. Every flush also resets the hash's expiry to the writer's timeout in seconds.
 */
package kd.bos.algo.storage.redis;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.storage.CacheReader;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.KVStorage;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

import redis.clients.jedis.util.SafeEncoder;

public class RedisStorage implements KVStorage {
	/**
	 * 5242880 bytes is 5 × 1024 × 1024, i.e. 5 MiB of buffered values.
	 */
	private final static int DEFALUT_WRITE_FLUSH_THRESHOLD = 5242880;
    public static final String urlConfigKey = "algo.storage.redis.url";
    /**
     * The constructor always replaces this value, so -1 is never used as a threshold.
     */
    private int writeFlushThreshold = -1;
    
    public RedisStorage() {
    	this.writeFlushThreshold = ConfigurationUtil.getInteger("algo.storage.redis.writeFlushThreshold", DEFALUT_WRITE_FLUSH_THRESHOLD);  
    }
	
	/**
	 * The isBroken flag is ignored here; a non-null client is simply closed.
	 */
	protected void release(JedisClient jedis,boolean isBroken) {
		if (jedis!=null) jedis.close();  
	}
	
	/**
	 * The first non-null property wins: the dedicated algo URL key, then the sessionless key for
	 * "algo", then the default sessionless key; if none is set, null is passed to the factory.
	 */
	private JedisClient getJedis(){
		String url = System.getProperty(urlConfigKey);
		if(url==null){
			String configKey = CacheConfigKeys.getSessionlessConfigKey("algo");
			url = System.getProperty(configKey);
		}
		
		if (url==null) {
			String configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}
		
		return RedisFactory.getJedisClient(url);
	}

    @Override
    public CacheWriter create(String id, long timeout) throws IOException {
        // Integer division turns milliseconds into whole seconds, e.g. 1500 ms becomes 1 and
        // anything under 1000 becomes 0.
        int expire = (int) (timeout / 1000);
        return new RedisWriter(id, expire);
    }

    @Override
    public boolean delete(String id) throws IOException {
		try (TraceSpan span = Tracer.create("AlgoRedisStorage", "delete")){
			span.addTag("id", id);
			boolean isBroken = false;
			JedisClient jedis = getJedis();
			try {
				 // The result is true whenever DEL does not throw, whether or not the key existed.
				 jedis.del(encode(id));
				 return true;
			} catch (Exception ex) {
				isBroken = true;
				throw new KDException(ex, BosErrorCode.redisWrite, "delete key:" + id);
			} finally {
				release(jedis,isBroken);
			}
		}
    }

    @Override
    public boolean exists(String id) throws IOException {
		try (TraceSpan span = Tracer.create("AlgoRedisStorage", "exists")){
			span.addTag("id", id);
			boolean isBroken = false;
			JedisClient jedis = getJedis();
			try {
				 return jedis.exists(encode(id));
			} catch (Exception ex) {
				isBroken = true;
				throw new KDException(ex, BosErrorCode.redisRead, "exists key:" + id);
			} finally {
				release(jedis,isBroken);
			}
		}
    }

    @Override
    public CacheReader open(String id) throws IOException {
        // No connection is made here; each get call opens its own client.
        return new RedisReader(id);
    }

    @Override
    public String getName() {
        return "redis";
    }

    private class RedisWriter implements CacheWriter {
        private String id;
        private int size;
        /**
         * byte[] keys compare by identity, so each put adds a new entry even when the key string
         * repeats.
         */
        private HashMap<byte[], byte[]> map = new HashMap<>();
        private int timeout;
        private boolean hasFlushed;

        public RedisWriter(String id, int timeout) {
            this.id = id;
            this.timeout = timeout;
        }

        @Override
        public void flush() {
            // An empty buffer returns without connecting, so the expiry is not refreshed either.
            if (map.isEmpty()) {
                return;
            }
			try (TraceSpan span = Tracer.create("AlgoRedisStorage", "flush")){
				span.addTag("id", id);
				boolean isBroken = false;
				JedisClient jedis = getJedis();
				byte[] idByte = encode(id);
				try {
				    jedis.hmset(idByte, map);
				    jedis.expire(idByte, timeout);
				    // The buffer and size are reset only after HMSET and EXPIRE both succeed; on
				    // failure the entries stay buffered for a later flush.
				    map.clear();
				    size = 0;
				} catch (Exception ex) {
					isBroken = true;
					throw new AlgoException("Flush error, key:" + id, ex);
				}finally {
					release(jedis,isBroken);
				}
			}
        }

        @Override
        public String putMeta(String key, byte[] value) throws IOException {
            put(key, value);
            return null;
        }

        @Override
        public String put(String key, byte[] value) throws IOException {
        	// Only value bytes count toward the threshold; key bytes are not added.
        	size += value.length;
            map.put(encode(key), value);
            // The comparison is strict: values totalling exactly 5242880 bytes stay buffered until
            // the next put pushes past it. hasFlushed is set only by this threshold flush, not by
            // an explicit flush() call.
            if (size > writeFlushThreshold) {
                flush();
                this.hasFlushed = true;
            }
            return null;
        }

        @Override
        public boolean hasFlushed() {
            return this.hasFlushed;
        }
    }

    private class RedisReader implements CacheReader {
        private String id;

        public RedisReader(String id) {
            this.id = id;
        }

        @Override
        public byte[] get(String key) throws IOException {
			try (TraceSpan span = Tracer.create("AlgoRedisStorage", "get")){
				span.addTag("key", key);
				boolean isBroken = false;
				JedisClient jedis = getJedis();
				try {
				    return jedis.hget(encode(id), encode(key));
				} catch (Exception ex) {
					isBroken = true;
					throw new KDException(ex, BosErrorCode.redisRead, "get key:" + key);
				} finally {
					release(jedis,isBroken);
				}
			}
        }

        @Override
        public List<byte[]> get(String[] keys) throws IOException {
			try (TraceSpan span = Tracer.create("AlgoRedisStorage", "get")){
				span.addTag("keys", Arrays.toString(keys));
				boolean isBroken = false;
				JedisClient jedis = getJedis();
				try {
					// HMGET returns one element per key in the same order, with null for fields
					// that are absent.
					return jedis.hmget(encode(id), SafeEncoder.encodeMany(keys));
				} catch (Exception ex) {
					isBroken = true;
					throw new KDException(ex, BosErrorCode.redisRead, "get key:" + Arrays.toString(keys));
				} finally {
					release(jedis,isBroken);
				}
			}
        }
    }
    
    private byte[] encode(String s) {
    	return SafeEncoder.encode(s);
    }
}
