/*
 * Wraps a cache reader so that data values are unzipped after reading, while metadata is returned
 * as stored. This matches ZipWriter, which zips data but not metadata. Only the exact lowercase
 * string zip selects the wrapper.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.util.List;

import kd.bos.algo.util.ZipUtil;

public class ZipReader implements CacheReader {

	private CacheReader inner;
	
	public ZipReader(CacheReader inner) {
		this.inner = inner;
	}
	
	@Override
	public byte[] getMeta(String key) throws IOException {
		return inner.get(key);
	}

	@Override
	public byte[] get(String key) throws IOException {
		byte[] bytes = inner.get(key);
		bytes = ZipUtil.unZip(bytes);
		return bytes;
	}

	@Override
	public List<byte[]> get(String[] keys) throws IOException {
		List<byte[]> list = inner.get(keys);
		// The inner reader's list is updated in place, so that list must support set.
		for (int i = 0; i < list.size(); i++) {
			list.set(i, ZipUtil.unZip(list.get(i)));
		}
		return list;
	}

	public static CacheReader WrapToZIPReader(CacheReader reader, String compressor) {
		if ("zip".equals(compressor)) {
			return new ZipReader(reader);
		} else {
			return reader;
		}
	}

}
