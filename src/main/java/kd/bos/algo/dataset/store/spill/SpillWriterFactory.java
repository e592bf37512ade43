/*
 * Builds SpillWriters over new temp files, reading the folder, row serde and buffer size from the
 * settings at each call.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.File;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.serde.RowSerde;

public class SpillWriterFactory {

	/**
	 * A spill writer over a new temp file in the folder algo.io.tmp.dirs (made when missing).
	 */
	public static SpillWriter createSpill(RowMeta rowMeta) {
		File dir = new File(AlgoConfiguration.IO_TMP_DIRS.getString());
		try {
			// The second isDirectory check counts the folder as made when another thread created
			// it between the first check and mkdirs.
			if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
				throw new IOException("Cannot create folder " + dir);
			}
			File file = File.createTempFile("spill-", ".tmp", dir);
			return new SpillWriter(RowSerde.Factory.get(rowMeta), file,
					AlgoConfiguration.MEMORY_SPILL_BUFFER_SIZE.getInt());
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}
}
