/*
 * Resolves cache and file-system storage backends and caches created instances in three maps keyed
 * by class name or type. File-system storage is chosen from system properties. The temp-file and
 * KV backends use fixed class names loaded by reflection, and each needs a public no-argument
 * constructor.
 */
package kd.bos.algo.storage;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.storage.local.LocalStorage3;

public class StorageFactory {
	
	protected static String DEFAULTKEY = "algo.storage";
	protected static String ConfigKeyPrefix = "algo.storage.";
	
	//实例缓存
	private static ConcurrentHashMap<String, FileSystemStorage> file_instances = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, KVStorage> kv_instances = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, CacheStorage> tempfile_instances = new ConcurrentHashMap<>();

	public static CacheStorage getTempFileStorage() {
		return createTempFileStorageByClassName("kd.bos.algo.storage.tempfile.FileServerTempFileStorage");
	}

	public static FileSystemStorage getLocalFileSystemStorage() {
		return getLocalStorage();
	}

	public static CacheStorage getKVStorage() {
		return getRedisStorage();
	}

	public static FileSystemStorage get(String configKey) {
		// Lookup order is the property named configKey, then algo.storage, then local. For
		// example, with neither property set, get(null) resolves to local storage.
		if (configKey == null)
			configKey = DEFAULTKEY;
		String v = System.getProperty(configKey);
		if (v == null)
			v = System.getProperty(DEFAULTKEY);
		if (v == null)
			v = "local";
		return getStorageByType(v);
	}
	
	private static FileSystemStorage getStorageByType(String type) {
		// A property algo.storage.<type>.class overrides the type and loads that class by name,
		// cached under the class name. Without it only local is accepted, case-insensitively, and
		// any other type throws.
		String className = System.getProperty(ConfigKeyPrefix + type + ".class");
		if (className != null) {
			FileSystemStorage storage = file_instances.get(className);
			if (storage != null) {
				return storage;
			}
			return createByClassName(className);
		} else {
			FileSystemStorage storage = file_instances.get(type);
			if (storage != null) {
				return storage;
			}
			if ("local".equalsIgnoreCase(type)) {
				storage = getLocalStorage();
				// The instance is cached under the type string exactly as given, so local and
				// LOCAL get separate entries.
				file_instances.put(type, storage);
				return storage;
			}
			throw new AlgoException("Unsupported storage type:" + type);
		}
	}
	
	private static KVStorage getRedisStorage() {
		return createKVStorageByClassName("kd.bos.algo.storage.redis.RedisStorage");
	}
	
	/**
	 * Each call builds a new LocalStorage3, so getLocalFileSystemStorage, which goes through here,
	 * is not cached.
	 */
	private static FileSystemStorage getLocalStorage() {
		return new LocalStorage3();
	}
	

	private static FileSystemStorage createByClassName(String className) {
		if (file_instances.containsKey(className)) return file_instances.get(className);
		
		try {
			Class<?> clazz = Class.forName(className);
			FileSystemStorage storage = (FileSystemStorage) clazz.newInstance();
			file_instances.put(className, storage);
			return storage;
		} catch (Exception e) {
			// Any failure, including a missing class, a failing constructor or a cast to the wrong
			// interface, becomes an AlgoException naming the class.
			throw new AlgoException("Can't create storage by class:" + className, e);
		}
	}

	private static KVStorage createKVStorageByClassName(String className) {
		if (kv_instances.containsKey(className)) return kv_instances.get(className);
		
		try {
			Class<?> clazz = Class.forName(className);
			KVStorage storage = (KVStorage) clazz.newInstance();
			kv_instances.put(className,  storage );
			return storage;
		} catch (Exception e) {
			throw new AlgoException("Can't create storage by class:" + className, e);
		}
	}
	private static CacheStorage createTempFileStorageByClassName(String className) {
		if (tempfile_instances.containsKey(className)) return tempfile_instances.get(className);
		
		try {
			Class<?> clazz = Class.forName(className);
			CacheStorage storage = (CacheStorage) clazz.newInstance();
			tempfile_instances.put(className,  storage );
			return storage;
		} catch (Exception e) {
			throw new AlgoException("Can't create storage by class:" + className, e);
		}
	}
}
