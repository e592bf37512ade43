/*
 * Stores a row data set as numbered pages through a CacheStorage, wrapped by ZipWriter and
 * ZipReader with a compressor read from a system property, and reads windows of rows back. Rows
 * fill Page objects. The MainThread is created only when the first page fills and receives every
 * full page, while a data set smaller than one page is written directly. A Java-serialized meta
 * object holding the page URLs is then written, and its URL is put in a distributed cache under
 * the cache id. Writes go either through save() in one call or through open(), append() and
 * finish(), which share the appender and mainThread fields, so one instance can run only one write
 * at a time.
 */
package kd.bos.algo.dataset.cache.fileserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.constant.Constants;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;
import kd.bos.algo.dataset.cache.kv.KVDeserializer;
import kd.bos.algo.dataset.cache.kv.KVSerializerFactory;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsException;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.CacheReader;
import kd.bos.algo.storage.CacheStorage;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.MainThread;
import kd.bos.algo.storage.Page;
import kd.bos.algo.storage.TempFileWriter;
import kd.bos.algo.storage.ZipReader;
import kd.bos.algo.storage.ZipWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class FileServerTempFileSpiImpl implements DataSetCacheSpi {

	/**
	 * Creates writers, opens readers and deletes entries by cache id; its name also suffixes the
	 * per-storage metric names.
	 */
	private CacheStorage storage;

	/**
	 * Null when the system property is unset; it is copied into each meta, so getList opens its
	 * reader with the same compressor that wrote the pages.
	 */
	private String compressor;

	/**
	 * Built from the first RowMeta seen by open or save and kept for every later write and read on
	 * this instance.
	 */
	private RowSerde rowSerde;

	/**
	 * The timers and row meters are used only by save(), while the error meters are also marked by
	 * open and finish.
	 */
	private Timer timer;

	private Meter meter;

	private Meter errorMeter;

	private Timer timerByName;

	private Meter meterByName;

	private Meter errorByName;

	/**
	 * State of the incremental open/append/finish write, replaced by each open().
	 */
	private Appender appender;

	// 组件内kv序列化工具
	private String serializeType = AlgoConfiguration.DATASETCACHE_SERIALIZE_TYPE.getString();

	/*
	 * Incremental save state.
	 */
	class Appender {

		private RowMeta rowMeta;

		private CacheHint hint;

		private String cacheId;

		private CacheWriter writer;

		private int pageSize;

		/**
		 * Rows accepted so far; it also decides page boundaries and is the row count stored in the
		 * meta.
		 */
		private int rowCount;

		/**
		 * Id of the page currently being filled; it becomes its storage key through getPageKey.
		 */
		private int pageId;

		private Page page;
	}

	public FileServerTempFileSpiImpl(CacheStorage storage) {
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
	 * An id supplied in the hint takes precedence, so a caller can choose the key under which the
	 * meta URL is cached.
	 */
	private String getCacheId(CacheHint hint) {
		if (hint.getCacheId() != null) {
			return hint.getCacheId();
		} else {
			return generateId();
		}
	}

	private String generateId() {
		// The 36-character UUID loses its four dashes, giving the prefix plus 32 hex characters.
		return "datasetcache-" + UUID.randomUUID().toString().replace("-", "");
	}

	public String getPageKey(int page) {
		// getPageKey(3) yields "page3"; getList rebuilds the same key to find a page's file name.
		return "page" + page;
	}

	@Override
	public void open(RowMeta rowMeta, CacheHint hint) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}

		// Cleared so that a MainThread left over from an earlier write on this instance is not
		// reused.
		mainThread = null;
		appender = new Appender();

		appender.rowMeta = rowMeta;
		appender.hint = hint;
		appender.cacheId = getCacheId(hint);
		appender.pageSize = hint.getPageSize();

		try {
			// If creating the writer fails, the error meters are marked but nothing is deleted,
			// because no page has been written yet.
			appender.writer = createWriter(appender.cacheId, hint.getTimeout());
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();
			throw new AlgoException("can't write page: " + e.getMessage(), e);
		}

		appender.page = new Page(0, rowSerde);
	}

	/**
	 * With allowMaxRows 100, rows are accepted while rowCount is 0 to 99; at 100 the method either
	 * throws or returns true.
	 */
	private boolean isExceedAllowMaxRows(int rowCount, CacheHint hint) {
		if (rowCount >= hint.getAllowMaxRows()) {
			if (hint.isThrowExceptionWhenExceedAllowMaxRows()) {
				throw new AlgoExceedAllowMaxRowsException("DataSetCache exceed allow max rows:[rowCount:" + rowCount
						+ ",allowMaxRows:" + hint.getAllowMaxRows() + "]");
			} else {
				return true; // Stop append data.
			}
		}

		return false;
	}

	@Override
	public void append(Iterator<Row> iter) {
		// Each row passes through the single-row append, so the row limit and the paging apply to
		// every row.
		while (iter.hasNext()) {
			append(iter.next());
		}
	}

	@Override
	public void append(Row row) {

		try {
			// When the limit is reached and throwing is disabled, each further row is dropped
			// without any error.
			if (isExceedAllowMaxRows(appender.rowCount, appender.hint)) {
				return;
			}

			appender.page.addRow(appender.rowMeta, row);
			appender.rowCount++;

			// With pageSize 1000, the 1000th row completes page 0, which is handed on, and page 1
			// starts empty.
			if (appender.rowCount % appender.pageSize == 0) {
				// Created on the first full page only, so a data set smaller than one page never
				// starts it.
				if (mainThread == null) {
					mainThread = new MainThread(appender.writer, appender.cacheId, appender.rowMeta, appender.hint,
							storage);
				}
				mainThread.addPage(appender.page);
				appender.page = new Page(++appender.pageId, rowSerde);
			}

		} catch (Exception e) {

			// Cleanup goes through the MainThread if it exists, otherwise the entry is deleted
			// with errors swallowed, so the original error is the one thrown.
			AlgoException error = e instanceof AlgoException ? (AlgoException) e : new AlgoException("Save error", e);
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

		// When rowCount is an exact multiple of pageSize, the current page is empty and is
		// skipped.
		if (appender.page.getRowCount() > 0) {

			if (mainThread != null) {
				mainThread.addPage(appender.page);
			} else {

				try {
					// Without a MainThread the whole data set is this single partial page, written
					// synchronously.
					writePage(appender.writer, appender.page);
				} catch (Exception e) {

					errorMeter.mark();
					errorByName.mark();

					AlgoException error = e instanceof AlgoException ? (AlgoException) e
							: new AlgoException("Save error", e);
					delete(appender.cacheId, false);

					throw error;
				}
			}

		}

		try {

			if (mainThread != null) {
				// end() and then waitDone() block until every queued page is handled; any error
				// recorded by the thread is rethrown here.
				mainThread.end();
				mainThread.waitDone();

				if (mainThread.getError() != null) {
					throw mainThread.getError();
				}
			}

			// The URLs are read only after all pages are written, and they are copied before
			// flush, which clears the writer's map.
			FileServerTempFileMetaImpl meta = new FileServerTempFileMetaImpl(appender.cacheId, appender.rowMeta,
					appender.rowCount, appender.hint.getPageSize(), appender.hint.getStorageType(),
					getUrls(appender.writer));
			meta.setCompressor(compressor);

			String metaUrl = writeMeta(appender.writer, meta);
			// getMeta finds the meta only through this cache entry, so the data set can be found
			// only while the entry lives.
			cacheMetaURL(appender.cacheId, metaUrl, appender.hint);

			appender.writer.flush();

			// Set after writeMeta, so the stored copy has no meta URL; getMeta restores it from
			// the cached value.
			meta.setMetaUrl(metaUrl);

			return meta;
		} catch (Exception e) {

			errorMeter.mark();
			errorByName.mark();

			AlgoException error = e instanceof AlgoException ? (AlgoException) e : new AlgoException("Save error", e);
			// The entry is deleted here even when a MainThread ran.
			delete(appender.cacheId, false);
			throw error;
		}

	}

	@Override
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {

		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}

		// Both timer contexts are stopped in the finally block, on success and on failure alike.
		Timer.Context context = timer.time();
		Timer.Context contextByName = timerByName.time();

		String cacheId = getCacheId(hint);
		mainThread = null;

		try {
			CacheWriter writer = createWriter(cacheId, hint.getTimeout());

			int rowCount = writeRows(writer, cacheId, rowMeta, iter, hint);

			// Counts only the rows accepted below the allowMaxRows limit, not every row the
			// iterator supplied.
			meter.mark(rowCount);
			meterByName.mark(rowCount);

			FileServerTempFileMetaImpl meta = new FileServerTempFileMetaImpl(cacheId, rowMeta, rowCount,
					hint.getPageSize(), hint.getStorageType(), getUrls(writer));

			meta.setCompressor(compressor);

			String metaUrl = writeMeta(writer, meta);
			cacheMetaURL(cacheId, metaUrl, hint);

			writer.flush();

			meta.setMetaUrl(metaUrl);

			return meta;
		} catch (Exception e) {

			errorMeter.mark();
			errorByName.mark();

			AlgoException error = e instanceof AlgoException ? (AlgoException) e : new AlgoException("Save error", e);

			// Same cleanup rule as append: cancel the MainThread if one started, otherwise delete
			// the entry quietly.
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
	 * Stores the meta by Java serialization under the key "meta"; the URL returned by putMeta
	 * becomes the lookup value.
	 */
	private String writeMeta(CacheWriter writer, SimpleMetaImpl meta) throws IOException {
		String key = "meta";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(meta);
		out.flush();

		return writer.putMeta(key, out.toByteArray());
	}

	/**
	 * Shared by save and by the open/append/finish path; both reset it before writing.
	 */
	private MainThread mainThread = null;

	/**
	 * Unlike append, once the limit is reached this method keeps draining the iterator, skipping
	 * each further row, rather than returning.
	 */
	private int writeRows(CacheWriter writer, String cacheId, RowMeta rowMeta, Iterator<Row> iter, CacheHint hint)
			throws IOException {
		int rowCount = 0;
		int pageSize = hint.getPageSize();
		int pageId = 0;

		Page page = new Page(pageId, rowSerde);

		while (iter.hasNext()) {
			Row row = iter.next();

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

		// A trailing partial page is queued only if a MainThread exists; otherwise it is written
		// in the else branch below.
		if (rowCount % pageSize > 0) {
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
			String metaURLFromCache = getMetaURLFromCache(id);

			if (metaURLFromCache == null || metaURLFromCache.length() == 0) {
				return null;
			}

			CacheReader reader = createReader(id, null);
			if (reader == null) {
				return null;
			}

			byte[] bytes = reader.getMeta(metaURLFromCache);
			if (bytes == null) {
				return null;
			}

			// Deserializes the bytes that writeMeta produced and casts them back to the concrete
			// meta class.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			FileServerTempFileMetaImpl meta = (FileServerTempFileMetaImpl) ois.readObject();

			meta.setMetaUrl(metaURLFromCache);

			return meta;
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
	 * The quiet form (false) is used on failure paths so a failed delete cannot hide the original
	 * save error.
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
	public List<Row> getList(DataSetCacheMeta meta,int begin,int length) {
		TraceSpan tracer = Tracer.create("DataSet", "Cache.KVSpi.getList");
		try {
			String id = meta.getId();
			Map<String,String> pageUrls = ((FileServerTempFileMetaImpl) meta).getPageUrls();
			tracer.addTag("id", id);
			tracer.addTag("begin", String.valueOf(begin));
			tracer.addTag("length", String.valueOf(length));

			try {
				CacheReader reader = createReader(id, meta.getCompressor());

				RowMeta rowMeta = meta.getRowMeta();

				int rowCount = meta.getRowCount();
				if (rowCount == 0) {
					return Collections.emptyList();
				}
				// Trims a window that runs past the end; a begin at or beyond rowCount yields an
				// empty list.
				if (rowCount < begin + length) {
					length = rowCount - begin;
					if(length <= 0){
						return Collections.emptyList();
					}
				}
				int pageSize = meta.getPageSize();
				int pageId = begin / pageSize;
				int innerIdx = begin % pageSize;
				String pageKey = getPageKey(pageId);
				// The file name must match the keys that the TempFileWriter recorded, because page
				// URLs are looked up by this name in the meta's map.
				String fileName = id + Constants.SPLIT + pageKey + Constants.FILE_SUFFIX;
				String pageUrl = pageUrls.get(fileName);
				byte[] bytes = reader.get(pageUrl);

				// Only the first page is checked for missing bytes; later pages are loaded inside
				// the loop without this check.
				if (bytes == null) {
					throw AlgoException.create("tempfile cache not exists for id:%s,pageId:%d", id, pageId);
				}
				KVDeserializer kvDeserializer = KVSerializerFactory.getKVDeserializer(serializeType, rowMeta, rowSerde, bytes);
				List<Row> result = new ArrayList<>();
				int pre_idx = 0, polled = 0;
				// pre_idx keeps counting across pages, so the next page is loaded whenever it
				// reaches a multiple of pageSize and rows remain.
				while (polled < length && begin + polled < rowCount) {
					Row row = kvDeserializer.deserialize(pre_idx);
					if (pre_idx < innerIdx) {
						pre_idx++;
					} else {
						result.add(row);
						pre_idx++;
						polled++;
						if (pre_idx % pageSize == 0) {
							if (begin + polled < rowCount) {
								innerIdx = 0;
								kvDeserializer.close();
								pageKey = getPageKey(++pageId);
								fileName = id + Constants.SPLIT + pageKey + Constants.FILE_SUFFIX;
								pageUrl = pageUrls.get(fileName);
								bytes = reader.get(pageUrl);
								kvDeserializer = KVSerializerFactory.getKVDeserializer(serializeType, rowMeta, rowSerde, bytes);
							}
						}
					}
				}
				kvDeserializer.close();
				return result;
			} catch (IOException e) {
				throw new AlgoException("error when get dataset cache iterator.", e);
			}
		}finally{
			if(tracer != null){
				tracer.close();
			}
		}
	}

	private CacheWriter createWriter(String cacheId, long timeout) throws IOException {
		// The ZipWriter wraps the storage writer; getUrls later unwraps it to reach the inner
		// TempFileWriter.
		return ZipWriter.wrapToZIPWriter(storage.create(cacheId, timeout), compressor);
	}

	private CacheReader createReader(String cacheId, String compressor) throws IOException {
		return ZipReader.WrapToZIPReader(storage.open(cacheId), compressor);
	}

	private void cacheMetaURL(String cacheId, String metaURL, CacheHint cacheHint) {
		DistributeSessionlessCache dsCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(Constants.REGION);
		// The hint timeout is divided by 1000 and cast to int for the cache lifetime, so 600000
		// becomes 600.
		dsCache.put(cacheId, metaURL, (int) (cacheHint.getTimeout() / 1000));
	}

	private String getMetaURLFromCache(String cacheId) {
		DistributeSessionlessCache dsCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(Constants.REGION);
		return (String) dsCache.get(cacheId);
	}

	/**
	 * The writer must be a TempFileWriter, either bare or wrapped in a ZipWriter; any other inner
	 * writer is rejected.
	 * Returns a copy: the writer's flush() clears its own map, which the meta must outlive.
	 */
	private Map<String, String> getUrls(CacheWriter writer) {
		Map<String, String> urls;
		if (writer instanceof ZipWriter) {
			CacheWriter inner = ((ZipWriter) writer).getInner();
			if (inner instanceof TempFileWriter) {
				urls = ((TempFileWriter) inner).getUrls();
			} else {
				throw new AlgoException("used error Writer:" + inner.getClass().getName());
			}
		} else {
			urls = ((TempFileWriter) writer).getUrls();
		}
		return new HashMap<>(urls);
	}
}
