/*
 * Stores a row dataset in a key-value cache storage as numbered pages plus a serialized metadata
 * entry, and reads row ranges back from it. Rows are written either in one call through save, or
 * step by step through open, then append, then finish; these share the appender and mainThread
 * fields, so an instance carries one write at a time. Full pages go to a MainThread that writes
 * them in the background, and if no page ever fills, the single partial page is written directly.
 * Reads use getMeta to recover the metadata and getList to find the start page from begin and the
 * page size, then walk pages through a deserializer.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsException;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.CacheReader;
import kd.bos.algo.storage.CacheStorage;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.MainThread;
import kd.bos.algo.storage.Page;
import kd.bos.algo.storage.ZipReader;
import kd.bos.algo.storage.ZipWriter;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class KVSpiImpl implements DataSetCacheSpi {
	private CacheStorage storage;
	/**
	 * Read from the algo.storage.compressor system property; used to wrap every writer and
	 * recorded in the metadata, so getList can open the reader with the same setting.
	 */
	private String compressor;
	private RowSerde rowSerde;
	private Timer timer;
	private Meter meter;
	private Meter errorMeter;
	private Timer timerByName;
	private Meter meterByName;
	private Meter errorByName;
	private Appender appender;
	/**
	 * Chooses the deserializer that getList uses for page bytes.
	 */
	private String serializeType = AlgoConfiguration.DATASETCACHE_SERIALIZE_TYPE.getString();
	
	/**
	 * Holds the state of an incremental write between open, append and finish.
	 */
	class Appender {
		private RowMeta rowMeta;
		private CacheHint hint;
		private String cacheId;
		private CacheWriter writer;
		private int pageSize;
		private int rowCount;
		private int pageId;
		private Page page;
	}

	public KVSpiImpl(CacheStorage storage) {
		this.storage = storage;
		this.timer = MetricSystem.timer("kd.metrics.algo.cache.saveTimer");
		this.meter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter");
		this.errorMeter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error");
		this.timerByName = MetricSystem.timer("kd.metrics.algo.cache.saveTimer." + storage.getName());
		this.meterByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter." + storage.getName());
		this.errorByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error." + storage.getName());
		this.compressor = System.getProperty("algo.storage.compressor");
	}

	/**
	 * The hint's cache id is used as given; otherwise a random id is generated, so each such save
	 * lands in a fresh entry.
	 */
	private String getCacheId(CacheHint hint) {
		if (hint.getCacheId() != null) {
			return hint.getCacheId();
		} else {
			return generateId();
		}
	}

	private String generateId() {
		return "datasetcache-" + UUID.randomUUID().toString().replace("-" , "");
	}

	/**
	 * Page 3, for example, is stored under the key "page3"; writePage and getList must agree on
	 * this form.
	 */
	public String getPageKey(int page) {
		return "page" + page;
	}

	@Override
	public void open(RowMeta rowMeta, CacheHint hint) {
		// The row serializer is built once per instance, from the first row meta seen, and reused
		// afterwards.
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		// Clearing mainThread makes append start with no background writer until the first page
		// fills.
		mainThread = null;
		appender = new Appender();
		appender.rowMeta = rowMeta;
		appender.hint = hint;
		appender.cacheId = getCacheId(hint);
		appender.pageSize = hint.getPageSize();
		try {
			appender.writer = createWriter(appender.cacheId, hint.getTimeout());
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();
			throw new AlgoException("can't write page: " + e.getMessage(), e);
		}
		appender.page = new Page(0, rowSerde);
	}

	/**
	 * Returns true once rowCount has reached the limit: with allowMaxRows 100, the check on the
	 * 101st row sees rowCount 100, so at most 100 rows are kept. It throws instead when the hint
	 * asks for that.
	 */
	private boolean isExceedAllowMaxRows(int rowCount, CacheHint hint) {
		if (rowCount >= hint.getAllowMaxRows()) {
			if (hint.isThrowExceptionWhenExceedAllowMaxRows()) {
				throw new AlgoExceedAllowMaxRowsException(
						"DataSetCache exceed allow max rows:[rowCount:" + rowCount + ",allowMaxRows:" + hint.getAllowMaxRows() + "]");
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void append(Iterator<Row> iter) {
		while (iter.hasNext()) {
			append(iter.next());
		}
	}

	@Override
	public void append(Row row) {
		try {
			// Rows past the limit are dropped without error.
			if (isExceedAllowMaxRows(appender.rowCount, appender.hint)) {
				return;
			}

			appender.page.addRow(appender.rowMeta, row);
			appender.rowCount++;
			// With pageSize 1000, the 1000th row hands page 0 to the background writer and starts
			// page 1; that writer is created only when the first page fills.
			if (appender.rowCount % appender.pageSize == 0) {
				if (mainThread == null) {
					mainThread = new MainThread(appender.writer, appender.cacheId, appender.rowMeta, appender.hint,
							storage);
				}
				mainThread.addPage(appender.page);
				appender.page = new Page(++appender.pageId, rowSerde);
			}
		} catch (Exception e) {
			// Cleanup after a failure: the background writer is cancelled if it exists, otherwise
			// the storage entry is deleted quietly, so the original error is what gets thrown.
			AlgoException error = (e instanceof AlgoException) ? (AlgoException) e : new AlgoException("Save error", e);
			if (mainThread != null) {
				mainThread.cancelOnException(error);
			} else {
				delete(appender.cacheId, false);
			}
			throw error;
		}
	}

	@Override
	public DataSetCacheMeta finish() {
		// A partly filled last page is queued behind the earlier pages when a background writer
		// exists, otherwise written directly.
		if (appender.page.getRowCount() > 0) {
			if (mainThread != null) {
				mainThread.addPage(appender.page);
			} else {
				try {
					writePage(appender.writer, appender.page);
				} catch (Exception e) {
					errorMeter.mark();
					errorByName.mark();
					AlgoException error = (e instanceof AlgoException) ? ((AlgoException) e)
							: new AlgoException("Save error", e);
					delete(appender.cacheId, false);
					throw error;
				}
			}
		}

		try {
			if (mainThread != null) {
				// end signals that no more pages follow, and waitDone blocks until the queue is
				// written; any error from the writer is rethrown here.
				mainThread.end();
				mainThread.waitDone();
				if (mainThread.getError() != null) {
					throw mainThread.getError();
				}
			}
			SimpleMetaImpl meta = new SimpleMetaImpl(appender.cacheId, appender.rowMeta, appender.rowCount,
					appender.hint.getPageSize(), appender.hint.getStorageType());
			meta.setCompressor(compressor);
			// Metadata and timeout are written only after all pages, when the final row count is
			// known.
			writeMeta(appender.writer, meta);
			writeTimeout(appender.writer, appender.hint);
			appender.writer.flush();
			return meta;
		} catch (Exception e) {
			errorMeter.mark();
			errorByName.mark();
			AlgoException error = (e instanceof AlgoException) ? ((AlgoException) e) : new AlgoException("Save error",
					e);
			delete(appender.cacheId, false);
			throw error;
		}
	}

	@Override
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		// Both timers are stopped in the finally block, whether the save succeeds or fails.
		Timer.Context context = timer.time();
		Timer.Context contextByName = timerByName.time();
		String cacheId = getCacheId(hint);
		mainThread = null;
		try {
			CacheWriter writer = createWriter(cacheId, hint.getTimeout());
			TraceSpan span = Tracer.getCurrentSpan();
			int rowCount = writeRows(span, writer, cacheId, rowMeta, iter, hint);
			meter.mark(rowCount);
			meterByName.mark(rowCount);
			SimpleMetaImpl meta = new SimpleMetaImpl(cacheId, rowMeta, rowCount, hint.getPageSize(),
					hint.getStorageType());
			meta.setCompressor(compressor);
			writeMeta(writer, meta);
			writeTimeout(writer, hint);
			writer.flush();
			return meta;
		} catch (Exception e) {
			errorMeter.mark();
			errorByName.mark();
			AlgoException error = (e instanceof AlgoException) ? ((AlgoException) e) : new AlgoException("Save error",
					e);
			if (mainThread != null) {
				mainThread.cancelOnException(error);
			} else {
				delete(cacheId, false);
			}
			throw error;
		} finally {
			context.stop();
			contextByName.stop();
		}
	}

	/**
	 * Timeout and creation time are stored as decimal strings in UTF-8.
	 */
	private void writeTimeout(CacheWriter writer, CacheHint hint) throws IOException {
		long timeout = hint.getTimeout();
		long createTime = System.currentTimeMillis();
		writer.putMeta("timeout", ("" + timeout).getBytes(StandardCharsets.UTF_8));
		writer.putMeta("createTime", ("" + createTime).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The metadata is Java-serialized under the key "meta", the same key getMeta reads.
	 */
	private void writeMeta(CacheWriter writer, SimpleMetaImpl meta) throws IOException {
		String metaKey = "meta";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(meta);
		out.flush();
		writer.putMeta(metaKey, out.toByteArray());
	}

	private MainThread mainThread = null;

	private int writeRows(TraceSpan span, CacheWriter writer, String cacheId, RowMeta rowMeta, Iterator<Row> iter,
                           CacheHint hint) throws IOException {
		int rowCount = 0;
		int pageSize = hint.getPageSize();
		int pageId = 0;
		Page page = new Page(pageId, rowSerde);
		while (iter.hasNext()) {
			Row row = iter.next();
			// Unlike append, this keeps draining the iterator past the limit, skipping the extra
			// rows.
			if (isExceedAllowMaxRows(rowCount, hint)) {
				continue;
			}
			page.addRow(rowMeta, row);
			rowCount++;
			if (rowCount % pageSize == 0) {
				if (mainThread == null) {
					mainThread = new MainThread(writer, cacheId, rowMeta, hint, storage);
				}
				mainThread.addPage(page);
				pageId++;
				page = new Page(pageId, rowSerde);
			}
		}
		// With pageSize 1000 and 2500 rows, pages 0 and 1 went to the background writer and page
		// 2, holding 500 rows, is queued here. With 500 rows no background writer exists, so the
		// page is written directly below. With 0 rows no page is written.
		if (rowCount % pageSize > 0) {
			// 将不够一个page的row放入主线程工作队列，以保持一致性
			if (mainThread != null) {
				mainThread.addPage(page);
			}
		}
		if (mainThread != null) {
			mainThread.end();
			mainThread.waitDone();
			if (mainThread.getError() != null) {
				throw mainThread.getError();
			}
		} else if (rowCount % pageSize > 0) {
			writePage(writer, page);
		}
		return rowCount;
	}

	private void writePage(CacheWriter writer, Page page) throws IOException {
		String pageKey = getPageKey(page.getPageId());
		byte[] bytes = page.toByteArray();
		writer.put(pageKey, bytes);
	}

	@Override
	public DataSetCacheMeta getMeta(String id) {
		if (id == null) {
			throw new NullPointerException("id is null");
		}
		try {
			CacheReader reader = createReader(id, null);
			if (reader == null) {
				return null;
			}
			byte[] bytes = reader.getMeta("meta");
			if (bytes == null) {
				return null;
			}
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return (DataSetCacheMeta) ois.readObject();
		} catch (Exception e) {
			throw new AlgoException("can't getMeta: " + e.getMessage(), e);
		}
	}

	@Override
	public void delete(DataSetCacheMeta meta) {
		delete(meta.getId());
	}

	@Override
	public void delete(String id) {
		delete(id, true);
	}

	/**
	 * Cleanup paths pass false so that a failed delete does not hide the error that caused it.
	 */
	private void delete(String id, boolean throwOnException) {
		try {
			storage.delete(id);
		} catch (Exception e) {
			if (throwOnException) {
				throw new AlgoException(e, "error delete: " + e.getMessage());
			}
		}
	}

	@Override
	public List<Row> getList(DataSetCacheMeta meta, int begin, int length) {
		try (TraceSpan span = Tracer.create("DataSet" , "Cache.KVSpi.getList")) {
			
			String id = meta.getId();
			span.addTag("id", id);
			span.addTag("begin", String.valueOf(begin));
			span.addTag("length", String.valueOf(length));
			try {
				CacheReader reader = createReader(id, meta.getCompressor());
				RowMeta rowMeta = meta.getRowMeta();
				int rowCount = meta.getRowCount();
				if (rowCount == 0) {
					return Collections.emptyList();
				}
				// Clamps the range to the stored rows: with 2500 rows, begin 2400 and length 200
				// give length 100; begin 3000 gives a negative length and an empty list.
				if (rowCount < begin + length) {
					length = rowCount - begin;
					if (length <= 0) {
						return Collections.emptyList();
					}
				}
				int pageSize = meta.getPageSize();
				// With begin 2400 and pageSize 1000 this gives page 2, offset 400.
				int pageId = begin / pageSize;
				int offset = begin % pageSize;

				String pageKey = getPageKey(pageId);
				byte[] bytes = reader.get(pageKey);
				if (bytes == null) {
					throw AlgoException.create("kv cache not exists for id:%s,pageId:%d",id , pageId);
				}
				// Reads start from the page that holds begin, so earlier pages are never fetched.
				KVDeserializer kvDeserializer = KVSerializerFactory.getKVDeserializer(serializeType, rowMeta, rowSerde, bytes);
				List<Row> result = new ArrayList<>();
				// index counts rows read so far; rows before offset are deserialized but skipped.
				int index = 0;
				for (int i = 0; i < length && begin + i < rowCount; ) {
					Row row = kvDeserializer.deserialize(index);
					if (index < offset) {
						index++;
						continue;
					} else {
						result.add(row);
						index++;
						i++;
					}
					
					// At a page boundary, if more rows are still needed, the offset is cleared and
					// the next page is opened; if not, the loop ends without fetching a page it
					// would not use.
					if (index % pageSize == 0) {
						if (begin + i < rowCount) {
							offset = 0;
							//close kvDeserializer
							kvDeserializer.close();
							// move on to the next page
							pageId++;
							pageKey = getPageKey(pageId);
							bytes = reader.get(pageKey);
							kvDeserializer = KVSerializerFactory.getKVDeserializer(serializeType, rowMeta, rowSerde, bytes);
						}
					}
				}

				// Closes the deserializer of the last page read; earlier ones are closed when the
				// page changes.
				kvDeserializer.close();
				return result;
			} catch (IOException e) {
				throw new AlgoException("error when get dataset cache iterator." , e);
			}
		}
	}

	private CacheWriter createWriter(String cacheId, long timeout) throws IOException {
		// Opens a new storage entry with the given timeout and wraps it with the configured
		// compressor.
		return ZipWriter.wrapToZIPWriter(storage.create(cacheId, timeout), compressor);
	}

	private CacheReader createReader(String cacheId, String compressor) throws IOException {
		// getMeta passes a null compressor, while getList passes the one recorded in the metadata.
		return ZipReader.WrapToZIPReader(storage.open(cacheId), compressor);
	}
}
