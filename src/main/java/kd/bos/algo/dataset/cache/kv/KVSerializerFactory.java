package kd.bos.algo.dataset.cache.kv;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;

/**
 * Page serializers by the type algo.datasetcache.serialize.type names; only "row" is known.
 */
public class KVSerializerFactory {

	public static KVSerializer getKVSerializer(String type, RowSerde rowSerde) {
		checkType(type);
		return new KVSerializer(rowSerde);
	}

	/**
	 * rowSerde may be null; the deserializer then makes one from rowMeta.
	 */
	public static KVDeserializer getKVDeserializer(String type, RowMeta rowMeta, RowSerde rowSerde, byte[] bytes) {
		checkType(type);
		return new KVDeserializer(rowMeta, rowSerde, bytes);
	}

	private static void checkType(String type) {
		if (!"row".equals(type)) {
			throw new AlgoException("not support serialize type: " + type);
		}
	}
}
