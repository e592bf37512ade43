/*
 * Buffers one page of rows into a serializer chosen by the configured cache serialize type and
 * counts rows as they are added. toByteArray returns the serialized bytes, which MainThread stores
 * under a key built from the page id.
 */
package kd.bos.algo.storage;

import java.io.IOException;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.cache.kv.KVSerializer;
import kd.bos.algo.dataset.cache.kv.KVSerializerFactory;
import kd.bos.algo.serde.RowSerde;

public class Page {
	private int pageId;
	private int rowCount;
	private KVSerializer serializer;
	
	public Page(int pageId, RowSerde rowSerde) {
		this.serializer = KVSerializerFactory.getKVSerializer(
				AlgoConfiguration.DATASETCACHE_SERIALIZE_TYPE.getString(),rowSerde);
		this.pageId = pageId;
	}

	public void addRow(RowMeta rowMeta, Row row) {
		serializer.serialize(row,rowMeta);
		rowCount++;
	}
	
	public byte[] toByteArray() throws IOException {
		return serializer.toByte();
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getPageId() {
		return pageId;
	}
	
}
