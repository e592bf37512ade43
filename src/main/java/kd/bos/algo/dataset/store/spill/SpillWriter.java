package kd.bos.algo.dataset.store.spill;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.serde.RowSerde;

/**
 * Rows written to a file and read back in written order. Rows may be appended after reading began;
 * an iterator reads the rows written before it was made. close() removes the file.
 */
public class SpillWriter implements Iterable<Row> {
	private final RowSerde serde;

	private final File file;

	private final int bufferSize;

	private DataOutputStream out;

	private int rowCount;

	private final List<InputStream> inputs = new ArrayList<>();

	SpillWriter(RowSerde serde, File file, int bufferSize) {
		this.serde = serde;
		this.file = file;
		this.bufferSize = bufferSize;
	}

	public synchronized void writeRowIter(Iterator<Row> iter) {
		while (iter.hasNext()) {
			writeRow(iter.next());
		}
		finishWrite();
	}

	public synchronized void writeRow(Row row) {
		try {
			if (out == null) {
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true), bufferSize));
			}
			serde.write(row, out);
			rowCount++;
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	/**
	 * Flushes and closes the output; a later writeRow opens it again to append.
	 */
	private void finishWrite() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				throw new AlgoException(e);
			} finally {
				out = null;
			}
		}
	}

	@Override
	public synchronized Iterator<Row> iterator() {
		finishWrite();
		int count = rowCount;
		DataInputStream in;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), bufferSize));
		} catch (IOException e) {
			throw new AlgoException(e);
		}
		inputs.add(in);
		return new Iterator<Row>() {
			private int read;

			@Override
			public boolean hasNext() {
				return read < count;
			}

			@Override
			public Row next() {
				if (read >= count) {
					throw new NoSuchElementException();
				}
				try {
					Row row = serde.read(in);
					if (++read == count) {
						in.close();
					}
					return row;
				} catch (IOException e) {
					throw new AlgoException(e);
				}
			}
		};
	}

	public synchronized void close() {
		try {
			finishWrite();
		} finally {
			for (InputStream in : inputs) {
				try {
					in.close();
				} catch (IOException e) {
					// the file is removed below anyway
				}
			}
			inputs.clear();
			file.delete();
		}
	}
}
