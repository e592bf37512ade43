package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;

/**
 * Reads back the rows of one page in the order they were written.
 */
public class KVDeserializer {

	private RowSerde rowSerde;
	private DataInputStream in;

	KVDeserializer(RowMeta rowMeta, RowSerde rowSerde, byte[] bytes) {
		// A spi that only read a meta has no serde yet.
		this.rowSerde = rowSerde != null ? rowSerde : RowSerde.Factory.get(rowMeta);
		this.in = new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/**
	 * Gives the next row of the page; callers ask in order, with an index that keeps counting
	 * across pages, so it is not used for seeking.
	 */
	public Row deserialize(int index) {
		try {
			return rowSerde.read(in);
		} catch (IOException e) {
			throw new AlgoException("can't deserialize row " + index, e);
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			// a byte array stream does not fail to close
		}
	}
}
