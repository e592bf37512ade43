/*
 * Sorts an unbounded stream of rows with a fixed pool of in-memory buffers, spilling sorted runs
 * to disk when they overflow. Callers push row iterators through writeInput, finish with writeEof,
 * then call getIterator once for the sorted result. The first writeInput starts three pooled
 * threads chained by queues: a reader fills buffers taken from emptyQueue, a sorter sorts each
 * full buffer, and a spiller either merges the buffers in memory or writes each one to disk and
 * returns it to emptyQueue. The spiller publishes its result or failure under resultLock. close()
 * sets a flag that every loop checks and releases all buffers and writers.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.Iterators;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.util.AlgoUtil;

public class TashaSortMerger {
	/**
	 * Bounded to bufferCount entries, so writeInput waits while the reader lags behind.
	 */
	private final BlockingQueue<InputElement> inputQueue;
	/**
	 * Free buffers for the reader; it is filled once at construction and refilled by the spiller
	 * after each disk write.
	 */
	private final BlockingQueue<BufferElement> emptyQueue;
	private final BlockingQueue<BufferElement> sortQueue = new LinkedBlockingQueue<>();
	private final BlockingQueue<BufferElement> spillQueue = new LinkedBlockingQueue<>();
	/**
	 * Set by the reader at the first full buffer, so SPILL_ELEMENT is queued at most once.
	 */
	private boolean startSpill = false;
	private RowOrderComparator comparator = null;
	private RowMeta rowMeta;
	private boolean threadStarted = false;
	private boolean readFinished;
	/**
	 * Counts every row pulled from the inputs, including null rows, which are never added to a
	 * buffer.
	 */
	private int rowCount = 0;

	public TashaSortMerger(RowMeta rowMeta, int[] orderIndexes, boolean[] desces, int bufferCount, int maxRowCount) {
		this(rowMeta, new RowOrderComparator(orderIndexes, desces, null), bufferCount, maxRowCount);
	}

	public TashaSortMerger(RowMeta rowMeta, int[] orderIndexes, boolean[] desces, Locale[] collatorLocales,
			int bufferCount, int maxRowCount) {
		this(rowMeta, new RowOrderComparator(orderIndexes, desces, collatorLocales), bufferCount, maxRowCount);
	}

	public TashaSortMerger(RowMeta rowMeta, OrderItem[] orderItems, int bufferCount, int maxRowCount) {
		this(rowMeta, new RowOrderComparator(rowMeta, orderItems), bufferCount, maxRowCount);
	}

	/**
	 * Creates bufferCount buffers of up to maxRowCount rows each. A bufferCount of zero or less
	 * makes the LinkedBlockingQueue constructor throw IllegalArgumentException.
	 */
	public TashaSortMerger(RowMeta rowMeta, RowOrderComparator comparator, int bufferCount, int maxRowCount) {
		this.rowMeta = rowMeta;
		this.bufferMaxRowCount = maxRowCount;
		inputQueue = new LinkedBlockingQueue<>(bufferCount);
		emptyQueue = new LinkedBlockingQueue<>(bufferCount);
		sortBuffers = new TashaSortBuffer[bufferCount];
		for (int i = 0; i < bufferCount; i++) {
			TashaSortBuffer buffer = new TashaSortBuffer(rowMeta, comparator, maxRowCount);
			emptyQueue.add(new BufferElement(buffer));
			sortBuffers[i] = buffer;
		}
		this.comparator = comparator;
	}

	public void writeInput(Iterator<Row> input) {
		try {
			// Offers with a one-second timeout so the loop can notice close() or a recorded
			// failure between retries; if interrupted, the input may be dropped.
			while (!closed && !inputQueue.offer(new InputElement(input), 1, TimeUnit.SECONDS)) {
				if (resultException != null) {
					throw new AlgoException("Sort exception: " + resultException.getMessage(), resultException);
				}
			}
		} catch (InterruptedException e) {
			AlgoUtil.discard(e);
		}
		if (!threadStarted) {
			// One sort thread and one spill thread, so buffers reach the spiller in the order the
			// reader sealed them.
			initThread(1, 1);
			threadStarted = true;
		}
	}

	/**
	 * Does nothing once a result or failure exists; otherwise the reader ends when it takes
	 * EOF_INPUT.
	 */
	public void writeEof() {
		if (result == null && resultException == null) {
			try {
				while (!closed && !inputQueue.offer(EOF_INPUT, 1, TimeUnit.SECONDS)) {
					if (resultException != null) {
						throw new AlgoException("Sort exception: " + resultException.getMessage(), resultException);
					}
				}
			} catch (InterruptedException e) {
				AlgoUtil.discard(e);
			}
		}
	}

	public int getRowCount() {
		// Waits in 5 ms slices until the reader has consumed EOF_INPUT, so calling this before
		// writeEof blocks.
		while (!readFinished && resultException == null) {
			synchronized (rowCountLock) {
				try {
					rowCountLock.wait(5L);
				} catch (InterruptedException e) {

					AlgoUtil.discard(e);
				}
			}
		}
		if (resultException != null) {
			throw new AlgoException("Sort exception: " + resultException.getMessage(), resultException);
		}
		return rowCount;
	}

	/**
	 * Interruptions are discarded and the take is retried, so the loop ends only with an input or
	 * with EOF_INPUT, which becomes null.
	 */
	private Iterator<Row> takeInput() {
		while (true) {
			try {
				InputElement element = inputQueue.take();
				if (element != null) {
					if (element == EOF_INPUT) {
						return null;
					}
					return element.iter;
				}
			} catch (InterruptedException e) {

				AlgoUtil.discard(e);
			}
		}
	}

	private boolean closed;

	/**
	 * Writer close failures are swallowed so that every writer in all three tiers still gets
	 * closed.
	 */
	public void close() {
		closed = true;
		emptyQueue.clear();
		sortQueue.clear();
		spillQueue.clear();
		for (TashaSortBuffer buffer : sortBuffers) {
			buffer.close();
		}
		writers0.forEach(writer -> {
			try {
				writer.close();
			} catch (Throwable e) {
			}
		});
		writers1.forEach(writer -> {
			try {
				writer.close();
			} catch (Throwable e) {
			}
		});
		writers2.forEach(writer -> {
			try {
				writer.close();
			} catch (Throwable e) {
			}
		});
		
	}

	private void initThread(int sortParallel, int spillParallel) {
		// Only the first failure is recorded and triggers close; later failures find closed set
		// and are ignored.
		ExceptionHandler<IOException> exceptionHandler = new ExceptionHandler<IOException>() {
			public void handleException(IOException exception) {
				if (!closed) {
					setResultException(exception);
					close();
				}
			}
		};
		Runnable runnable = new ReadingRunnable(exceptionHandler, "Algo-SortMerger-Read");
		SortThreadPools.execute(runnable);

		for (int i = 0; i < sortParallel; i++) {
			runnable = new SortRunnable(exceptionHandler, "Algo-SortMerger-Sort");
			SortThreadPools.execute(runnable);
		}

		for (int i = 0; i < spillParallel; i++) {
			runnable = new SpillRunnable(exceptionHandler, "Algo-SortMerger-Spill");
			SortThreadPools.execute(runnable);
		}
	}

	// marker elements passed through the queues: start spilling, end of data
	private static BufferElement SPILL_ELEMENT = new BufferElement();
	/**
	 * Markers are recognised by identity (==); their buffer field stays null.
	 */
	private static BufferElement EOF_ELEMENT = new BufferElement();
	private static InputElement EOF_INPUT = new InputElement(null);

	private static class BufferElement {
		private TashaSortBuffer buffer;

		BufferElement() {
		}

		BufferElement(TashaSortBuffer buffer) {
			this.buffer = buffer;
		}
	}

	private static class InputElement {
		private Iterator<Row> iter;

		InputElement(Iterator<Row> iter) {
			this.iter = iter;
		}
	}

	private class ReadingRunnable extends RunnableBase {
		protected ReadingRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
			super(exceptionHandler, name);
		}

		/**
		 * A buffer stays open across inputs, so one buffer may hold rows from several iterators;
		 * element and buffer survive the outer loop.
		 */
		protected void go() {
			BufferElement element = null;
			TashaSortBuffer buffer = null;
			Row failedRow = null;
			while (!closed) {
				// take input
				Iterator<Row> input = TashaSortMerger.this.takeInput();
				if (input == null) {
					break;
				}
				while (!closed) {
					// Polls in 100 ms steps so a close() is noticed; a row that overflowed the
					// previous buffer goes first into the new one.
					while ((!closed) && buffer == null) {
						try {
							element = emptyQueue.poll(100, TimeUnit.MILLISECONDS);
							if (element != null) {
								buffer = element.buffer;
								if (failedRow != null) {
									buffer.addRow(failedRow);
									failedRow = null;
								}
								break;
							}
						} catch (InterruptedException e) {
							// do nothing
						}
					}

					boolean fullBuffer = false;
					// Stops at the first row the buffer rejects and keeps it in failedRow; with
					// maxRowCount 1000, row 1001 seals the buffer and becomes the first row of the
					// next.
					while ((!closed) && input.hasNext()) {
						Row row = input.next();
						rowCount++;
						if (buffer != null && row != null) {
							if (!buffer.addRow(row)) {
								failedRow = row;
								fullBuffer = true;
								break;
							}
						}
					}
					// if buffer is full, seal it and try again
					if (fullBuffer) {
						// seal for sort
						sortQueue.add(element);
						// Cleared so the next pass takes a fresh buffer from emptyQueue.
						element = null;
						buffer = null;

						// The marker tells the spiller that the data will not fit in one buffer
						// and it must switch to writing to disk.
						if (!startSpill) {
							startSpill = true;
							sortQueue.add(SPILL_ELEMENT);
						}
					} else {
						break;
					}
				}
			}

			// The last, partly filled buffer is sealed here, then EOF_ELEMENT; readFinished plus
			// notifyAll releases getRowCount.
			if (element != null) {
				sortQueue.add(element);
			}
			sortQueue.add(EOF_ELEMENT);
			readFinished = true;
			synchronized (rowCountLock) {
				rowCountLock.notifyAll();
			}
		}
	}

	private class SortRunnable extends RunnableBase {
		protected SortRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
			super(exceptionHandler, name);
		}

		/**
		 * Sorts each buffer in place and forwards markers unchanged, so spillQueue receives
		 * elements in reader order.
		 */
		protected void go() {
			while (!closed) {
				while (!closed) {
					try {
						BufferElement element = sortQueue.poll(100, TimeUnit.MILLISECONDS);
						if (element != null) {
							if (element == SPILL_ELEMENT) {
								spillQueue.add(element);
							} else if (element == EOF_ELEMENT) {
								spillQueue.add(element);
								end();
								return;
							} else {
								element.buffer.doSort();
								spillQueue.add(element);
							}
							break;
						}
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			}
			// Reached only after close() and sends EOF_ELEMENT so the spiller's takeNext can
			// return.
			spillQueue.add(EOF_ELEMENT);
		}

		private void end() {

		}
	}

	private class SpillRunnable extends RunnableBase {
		protected SpillRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
			super(exceptionHandler, name);
		}

		/**
		 * First phase caches sorted buffers until a marker arrives; EOF_ELEMENT before
		 * SPILL_ELEMENT means everything stayed in memory.
		 */
		protected void go() throws IOException {
			Queue<BufferElement> cache = new ArrayDeque<>();
			boolean cacheOnly = false;
			while (!closed && isRunning()) {
				BufferElement element;
				try {
					element = spillQueue.poll(100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException iex) {
					// Interruption here becomes an IOException, which run() passes to the shared
					// handler.
					throw new IOException("The spilling thread was interrupted.");
				}
				if (element != null) {
					if (element == SPILL_ELEMENT) {
						break;
					} else if (element == EOF_ELEMENT) {
						cacheOnly = true;
						break;
					} else {
						cache.add(element);
					}
				}
			}

			if (closed || !isRunning()) {
				return;
			}
			if (cacheOnly) {
				if (cache.isEmpty()) {
					// No input at all yields an empty result.
					setResult(Iterators.emptyable);
				} else if (cache.size() == 1) {
					setResult(cache.poll().buffer);
				} else {
					ArrayList<Iterable<Row>> iterables = new ArrayList<>();
					for (BufferElement ele : cache) {
						iterables.add(ele.buffer);
					}
					// Several in-memory buffers are merged lazily with the comparator instead of
					// being written to disk.
					MergeIterable mergeIterable = new MergeIterable(iterables, comparator, true);
					setResult(mergeIterable);
				}
				return;
			}
			// Second phase drains the cached buffers before new ones from spillQueue and writes
			// each to disk until EOF_ELEMENT.
			while (!closed) {
				BufferElement element;
				try {
					element = takeNext(cache);
				} catch (InterruptedException iex) {
					if (isRunning()) {
						continue;
					} else {
						return;
					}
				}
				if (closed || !isRunning()) {
					return;
				}
				if (element == EOF_ELEMENT) {
					break;
				} else {
					spillWrite(rowMeta, element);
					// Returning the reset buffer lets the reader continue after all bufferCount
					// buffers have been used.
					emptyQueue.add(element);
				}
			}

			// The final result merges the sorted runs of all three tiers.
			ArrayList<Iterable<Row>> iterables = new ArrayList<>();
			iterables.addAll(writers0);
			iterables.addAll(writers1);
			iterables.addAll(writers2);
			MergeIterable mergeIterable = new MergeIterable(iterables, comparator, true);
			setResult(mergeIterable);
		}

		private BufferElement takeNext(Queue<BufferElement> cache) throws InterruptedException {
			return cache.isEmpty() ? spillQueue.take() : cache.poll();
		}
	}

	private ArrayList<SpillWriter> writers0 = new ArrayList<>();
	private ArrayList<SpillWriter> writers1 = new ArrayList<>();
	private ArrayList<SpillWriter> writers2 = new ArrayList<>();

	/**
	 * Writes the buffer's sorted rows as a new run in tier 0 and resets the buffer for reuse. When
	 * a tier reaches threshold runs, they are merged in groups of unit into the next tier, and the
	 * tier is emptied.
	 */
	private void spillWrite(RowMeta rowMeta, BufferElement element) {
		SpillWriter writer = SpillWriterFactory.createSpill(rowMeta);
		writers0.add(writer);
		writer.writeRowIter(element.buffer.iterator());
		element.buffer.reset();

		int threshold = AlgoConfiguration.SORTMERGE_MERGE_THRESHOLD.getInt();
		int unit = AlgoConfiguration.SORTMERGE_MERGE_UNIT.getInt();
		if (writers0.size() >= threshold) {
			mergeWriters(writers0, writers1, unit);
			writers0 = new ArrayList<>();
			if (writers1.size() >= threshold) {
				mergeWriters(writers1, writers2, unit);
				writers1 = new ArrayList<>();
				if (writers2.size() > threshold) {
					// With threshold 4, unit 2 and 1000 rows per buffer, the reported limit is
					// 4*2*2*1000 = 16000 rows.
					long maxRows = 1L * threshold * unit * unit * bufferMaxRowCount;
					// Thrown from the spill thread, it reaches getIterator as the cause of the
					// IOException built in run().
					throw new AlgoExceedAllowMaxRows4SortException(
							"Too many rows to sort, more than " + (maxRows) + " rows.", (int) maxRows);
				}
			}
		}
	}

	/**
	 * Merges each consecutive group of unit runs into one new run and closes the source runs. With
	 * 5 runs and unit 2, the groups are {0,1}, {2,3} and {4}, giving 3 runs; unit must be positive
	 * because of i % unit.
	 */
	private void mergeWriters(ArrayList<SpillWriter> fromWriters, ArrayList<SpillWriter> toWriters, int unit) {

		ArrayList<Iterable<Row>> iterables = new ArrayList<>();
		for (int i = 0; i < fromWriters.size(); i++) {
			if (i > 0 && i % unit == 0) {
				SpillWriter writer = SpillWriterFactory.createSpill(rowMeta);
				MergeIterable mergeIterable = new MergeIterable(iterables, comparator, true);
				writer.writeRowIter(mergeIterable.iterator());

				toWriters.add(writer);
				for (Iterable<Row> sw : iterables) {
					((SpillWriter) sw).close();
				}
				iterables.clear();
			}

			SpillWriter fromWriter = fromWriters.get(i);
			iterables.add(fromWriter);
		}

		if (iterables.size() > 0) {
			SpillWriter writer = SpillWriterFactory.createSpill(rowMeta);
			MergeIterable mergeIterable = new MergeIterable(iterables, comparator, true);
			writer.writeRowIter(mergeIterable.iterator());

			toWriters.add(writer);
			for (Iterable<Row> sw : iterables) {
				((SpillWriter) sw).close();
			}
		}
	}

	private Object resultLock = new Object();
	private Iterable<Row> result;
	private Exception resultException;
	private final Object rowCountLock = new Object();
	private int bufferMaxRowCount;
	private final TashaSortBuffer[] sortBuffers;

	/**
	 * A result is ignored once a failure has been recorded.
	 */
	private void setResult(Iterable<Row> result) {
		synchronized (resultLock) {
			if (resultException == null) {
				this.result = result;
				resultLock.notifyAll();
			}
		}
	}

	private void setResultException(Exception exception) {
		synchronized (resultLock) {
			// Only the first exception is kept.
			if (resultException == null) {
				resultException = exception;
				resultLock.notifyAll();
			}
		}
	}

	private boolean iterated = false;

	/**
	 * The result is single-use; this waits in 200 ms slices, and a row-limit failure is unwrapped
	 * and rethrown as its own type.
	 */
	public Iterator<Row> getIterator() throws InterruptedException {
		if (iterated) {
			throw new AlgoException("Can't get Iterator twice.");
		}
		synchronized (resultLock) {
			while (result == null && resultException == null) {
				resultLock.wait(200);
			}
			if (resultException != null) {
				Throwable cause = resultException.getCause();
				if (cause instanceof AlgoExceedAllowMaxRows4SortException) {
					throw (AlgoExceedAllowMaxRows4SortException) cause;
				}
				throw new AlgoException("Sort exception: " + resultException.getMessage(), resultException);
			}
			iterated = true;
			return result.iterator();
		}

	}

	protected abstract class RunnableBase implements Runnable, Thread.UncaughtExceptionHandler {
		private final ExceptionHandler<IOException> exceptionHandler;
		private volatile boolean alive;
		private String name;

		protected RunnableBase(ExceptionHandler<IOException> exceptionHandler, String name) {
			this.name = name;
			this.exceptionHandler = exceptionHandler;
			this.alive = true;
		}

		/**
		 * Renames the thread while go() runs and restores the old name afterwards, because the
		 * threads come from a shared pool; any Throwable is wrapped in an IOException for the
		 * handler.
		 */
		public void run() {
			final String oldName = Thread.currentThread().getName();
			try {
				Thread.currentThread().setName(this.name);
				Thread.currentThread().setUncaughtExceptionHandler(this);

				go();
			} catch (Throwable t) {
				internalHandleException(new IOException(
						"Thread '" + this.name + "' terminated due to an exception: " + t.getMessage(), t));
			} finally {
				if (oldName != null) {
					Thread.currentThread().setName(oldName);
				}

				Thread.currentThread().setUncaughtExceptionHandler(null);
			}
		}

		protected abstract void go() throws IOException;

		public boolean isRunning() {
			return this.alive;
		}

		public void shutdown() {
			this.alive = false;
		}

		/**
		 * Ignored after shutdown(); errors thrown by the handler itself are swallowed.
		 */
		protected final void internalHandleException(IOException ioex) {
			if (!isRunning()) {
				return;
			}
			if (this.exceptionHandler != null)
				try {
					this.exceptionHandler.handleException(ioex);
				} catch (Throwable e) {
				}
		}

		/**
		 * Covers exceptions that escape run() while this runnable is registered as the thread's
		 * handler.
		 */
		public void uncaughtException(Thread t, Throwable e) {
			internalHandleException(new IOException("Thread '" + t.getName()
					+ "' terminated due to an uncaught exception: " + e.getMessage(), e));
		}
	}

	private interface ExceptionHandler<E extends Throwable> {
		void handleException(E exception);
	}

}
