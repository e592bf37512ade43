/*
 * Maps a storage type name to a DataSetCacheSpi implementation. The type is given directly or read
 * from the system property algo.storage.datasetcache.type.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.cache.fileserver.FileServerTempFileSpiImpl;
import kd.bos.algo.dataset.cache.fs.FSSpiImpl;
import kd.bos.algo.dataset.cache.kv.KVSpiImpl;
import kd.bos.algo.storage.CacheStorage;
import kd.bos.algo.storage.FileSystemStorage;
import kd.bos.algo.storage.StorageFactory;

public class DataSetCacheSpiFactory {

	public static DataSetCacheSpi getSpi() {
		String type = System.getProperty("algo.storage.datasetcache.type");
		return getSpi(type);
	}
	
	public static DataSetCacheSpi getSpi(String type) {
		// A null type, "kv" and "redis" all select the key-value store. Any name not matched
		// below, including an empty string, throws AlgoException.
		if(type == null || "kv".equals(type) || "redis".equals(type)) {
			CacheStorage storage = StorageFactory.getKVStorage();
			return new KVSpiImpl(storage);
		}
		else if("tempfile".equals(type)) {
			return new FileServerTempFileSpiImpl(StorageFactory.getTempFileStorage());
		}
		else if("local".equals(type)) {
			FileSystemStorage storage = StorageFactory.getLocalFileSystemStorage();
			return new FSSpiImpl(storage);
		}
		throw new AlgoException("not support type: " + type);
	}
}
