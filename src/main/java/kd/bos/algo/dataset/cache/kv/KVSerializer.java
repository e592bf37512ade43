/*
 * Encodes the rows of one page through a RowSerde into an in-memory buffer and hands back the
 * bytes. KVDeserializer reads them back in the same order.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;

/**
 * Writes the rows of one page one after another into a byte array.
 */
public class KVSerializer {

	private RowSerde rowSerde;
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(bytes);

	KVSerializer(RowSerde rowSerde) {
		this.rowSerde = rowSerde;
	}

	public void serialize(Row row, RowMeta rowMeta) {
		try {
			rowSerde.write(row, out);
		} catch (IOException e) {
			throw new AlgoException("can't serialize row", e);
		}
	}

	/**
	 * Flushes first so bytes still held by the data stream reach the buffer. The buffer is never
	 * reset, so a later call returns every row written so far.
	 */
	public byte[] toByte() throws IOException {
		out.flush();
		return bytes.toByteArray();
	}
}
