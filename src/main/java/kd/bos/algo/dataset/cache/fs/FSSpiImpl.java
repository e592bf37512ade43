package kd.bos.algo.dataset.cache.fs;

import kd.bos.algo.dataset.cache.kv.KVSpiImpl;
import kd.bos.algo.storage.FileSystemStorage;

/**
 * The "local" spi: the KV page logic over a file system storage, which ignores the timeout.
 */
public class FSSpiImpl extends KVSpiImpl {

	public FSSpiImpl(FileSystemStorage storage) {
		super(storage);
	}
}
