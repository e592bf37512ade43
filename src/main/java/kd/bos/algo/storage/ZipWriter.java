/*
 * Wraps a cache writer so each data value is zipped before it is written, while putMeta stores
 * metadata unzipped. flush and hasFlushed pass straight through to the inner writer.
 */
package kd.bos.algo.storage;

import java.io.IOException;

import kd.bos.algo.util.ZipUtil;

public class ZipWriter implements CacheWriter {

	private CacheWriter inner;
	
	public ZipWriter(CacheWriter writer) {
		this.inner = writer;
	}

	@Override
	public String putMeta(String key, byte[] content) throws IOException {
		return this.inner.put(key, content);
	}
	
	@Override
	public String put(String key, byte[] content) throws IOException {
		return inner.put(key, ZipUtil.zip(content));
	}

	@Override
	public void flush() throws IOException {
		this.inner.flush();
	}

	public CacheWriter getInner() {
		return this.inner;
	}

	@Override
	public boolean hasFlushed() {
		return this.inner.hasFlushed();
	}

	public static CacheWriter wrapToZIPWriter(CacheWriter writer, String compressor) {
		// Only the exact lowercase string zip wraps the writer; any other value, null included,
		// returns it unchanged.
		if ("zip".equals(compressor)) {
			return new ZipWriter(writer);
		} else {
			return writer;
		}
	}
	
	
}
