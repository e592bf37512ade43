/*
 * Exercises cached datasets over the kv, tempfile and local storage types. Rows are appended
 * through JvmEnvironment's builder with a page size of 3, then read back by range, through each
 * type's SPI and after compression. The tests also check row limits, deletion, expiry, and
 * StorageFactory's choice of storage class. Each test points algo.io.tmp.dirs at a fresh temp
 * folder and clears the properties in PROPS afterwards. A Redis URL is set for the whole class
 * only if none was given.
 */
package kd.bos.algo.dataset.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.AlgoConfig;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.cache.fileserver.FileServerTempFileMetaImpl;
import kd.bos.algo.dataset.cache.kv.KVSerializerFactory;
import kd.bos.algo.env.jvm.JvmEnvironment;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsException;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.MainThread;
import kd.bos.algo.storage.Page;
import kd.bos.algo.storage.StorageFactory;
import kd.bos.algo.storage.local.LocalStorage3;
import kd.bos.algo.storage.redis.RedisStorage;

class CachedDataSetTest {

	static final RowMeta META = new RowMeta(new Field("id", DataType.IntegerType), new Field("name", DataType.StringType));
	static final String[] PROPS = { "algo.storage.compressor", "algo.io.tmp.dirs", "algo.storage", "algo.storage.mine.class" };
	/**
	 * True when this class set the Redis URL itself, so only then is it cleared at the end.
	 */
	static boolean setRedisUrl;

	@TempDir
	Path dir;

	/**
	 * A subclass that StorageFactory can load by name through algo.storage.mine.class.
	 */
	public static class MyStorage extends LocalStorage3 {
	}

	@BeforeAll
	static void redisUrl() {
		setRedisUrl = System.getProperty(RedisStorage.urlConfigKey) == null;
		if (setRedisUrl)
			System.setProperty(RedisStorage.urlConfigKey, "redis://127.0.0.1:6379");
	}

	@AfterAll
	static void clearRedisUrl() {
		if (setRedisUrl)
			System.clearProperty(RedisStorage.urlConfigKey);
	}

	@BeforeEach
	void localDir() {
		// LocalStorage3 reads this property on each call, so local pages land in this test's own
		// folder.
		System.setProperty("algo.io.tmp.dirs", dir.toString());
	}

	@AfterEach
	void clear() {
		for (String p : PROPS)
			System.clearProperty(p);
	}

	static CacheHint hint(String type) {
		CacheHint hint = new CacheHint();
		hint.setStorageType(type);
		// Three rows a page: 10 rows make pages of 3, 3, 3 and 1, and 7 rows make pages of 3, 3
		// and 1.
		hint.setPageSize(3);
		return hint;
	}

	/** Caches rows (i, "r" + i) for i below count, through the environment's builder. */
	static CachedDataSet build(CacheHint hint, int count) {
		// The environment closes when build returns, but the cached data stays readable by id
		// afterwards.
		try (JvmEnvironment env = new JvmEnvironment(new AlgoConfig("cache-test"))) {
			CachedDataSet.Builder builder = env.createCachedDataSetBuilder(META, hint);
			for (int i = 0; i < count; i++)
				builder.append(RowFactory.createRow(META, new Object[] { i, "r" + i }));
			return builder.build();
		}
	}

	static void assertRows(int from, int count, List<Row> rows) {
		assertEquals(count, rows.size());
		for (int i = 0; i < count; i++) {
			assertEquals(from + i, rows.get(i).get(0));
			assertEquals("r" + (from + i), rows.get(i).get(1));
		}
	}

	// J9 (kv: Redis), J10 (tempfile), J11 (local), each plain and with zip-compressed pages
	@ParameterizedTest
	@CsvSource({ "kv,", "tempfile,", "local,", "kv,zip", "tempfile,zip", "local,zip" })
	void cachesPagesAndReadsThemBackAcrossBorders(String type, String compressor) throws Exception {
		// A CSV row with an empty second value gives null, so those cases run without a
		// compressor.
		if (compressor != null)
			System.setProperty("algo.storage.compressor", compressor);
		CachedDataSet ds = build(hint(type), 10);
		assertEquals(10, ds.getRowCount());
		// Rows 2 to 6 span pages 0, 1 and 2, so this read crosses two page borders.
		assertRows(2, 5, ds.getList(2, 5));
		// Only rows 8 and 9 exist from 8 on, so the count of 5 is cut to 2; a start at 10 gives an
		// empty list.
		assertRows(8, 2, ds.getList(8, 5));
		assertTrue(ds.getList(10, 3).isEmpty());

		// A fresh SPI from the factory reads the same data by cache id alone, with no link to ds.
		DataSetCacheSpi spi = DataSetCacheSpiFactory.getSpi(type);
		DataSetCacheMeta meta = spi.getMeta(ds.getCacheId());
		assertEquals(compressor, meta.getCompressor());
		assertRows(0, 10, spi.getList(meta, 0, 10));
		assertRows(4, 4, spi.getList(meta, 4, 4));
		if ("local".equals(type)) {
			// With three rows a page, page1 holds rows 3 to 5.
			byte[] page = Files.readAllBytes(dir.resolve(ds.getCacheId()).resolve("page1"));
			// gzip magic number when compressed
			assertEquals(compressor != null, page[0] == (byte) 0x1f && page[1] == (byte) 0x8b);
		}
		spi.delete(meta);
	}

	@ParameterizedTest
	@ValueSource(strings = { "local", "tempfile" })
	void allowMaxRowsThrowsOrStopsTakingRows(String type) {
		CacheHint hint = hint(type);
		hint.setAllowMaxRows(4);
		// By default, the build throws once more than 4 rows arrive.
		assertThrows(AlgoExceedAllowMaxRowsException.class, () -> build(hint, 10));

		hint.setThrowExceptionWhenExceedAllowMaxRows(false);
		CachedDataSet ds = build(hint, 10);
		int n = ds.getRowCount();
		// Without the exception, rows past the limit are dropped; the kept count is only bounded
		// here, at least 4 and below 10.
		assertTrue(n >= 4 && n < 10, "rows kept: " + n);
		assertRows(0, n, ds.getList(0, 10));
		DataSetCacheSpiFactory.getSpi(type).delete(ds.getCacheId());
	}

	@ParameterizedTest
	@ValueSource(strings = { "kv", "tempfile" })
	void oneSpiSavesTwice(String type) {
		// One SPI instance saves twice, and a new instance from the factory reads each save, so
		// nothing left from the first round may block the second.
		DataSetCacheSpi spi = DataSetCacheSpiFactory.getSpi(type);
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < 7; i++)
			rows.add(RowFactory.createRow(META, new Object[] { i, "r" + i }));
		for (int round = 0; round < 2; round++) {
			DataSetCacheMeta meta = spi.save(META, rows.iterator(), hint(type));
			assertRows(0, 7, DataSetCacheSpiFactory.getSpi(type).getList(spi.getMeta(meta.getId()), 0, 7));
			spi.delete(meta);
		}
	}

	// the background page writer ends when it never started, or when it is interrupted
	@Test
	void mainThreadEndsUnstartedOrInterrupted() throws Exception {
		// An unstarted writer with no storage must still return from waitDone after end, within 5
		// seconds.
		MainThread idle = new MainThread(null, "idle", META, hint("local"), null);
		idle.end();
		assertTimeoutPreemptively(Duration.ofSeconds(5), idle::waitDone);

		LocalStorage3 storage = new LocalStorage3();
		MainThread writer = new MainThread(storage.create("interrupted", 1000), "interrupted", META, hint("local"), storage);
		Page page = new Page(0, RowSerde.Factory.get(META));
		page.addRow(META, RowFactory.createRow(META, new Object[] { 1, "a" }));
		writer.addPage(page);
		// Interrupting before end makes the writer stop with a recorded error rather than wait
		// past the timeout.
		writer.interrupt();
		writer.end();
		assertTimeoutPreemptively(Duration.ofSeconds(5), writer::waitDone);
		assertNotNull(writer.getError());
		// Local entries never expire, so the folder is removed here.
		storage.delete("interrupted");
	}

	@ParameterizedTest
	@ValueSource(strings = { "kv", "tempfile", "local" })
	void deleteRemovesPagesAndMeta(String type) throws Exception {
		DataSetCacheSpi spi = DataSetCacheSpiFactory.getSpi(type);
		// An id that was never stored gives null, not an exception.
		assertNull(spi.getMeta("never-stored-" + type));
		String id = build(hint(type), 7).getCacheId();
		RedisStorage redis = (RedisStorage) StorageFactory.getKVStorage();
		// Only the kv type puts the cache id into Redis; after delete it is gone for every type.
		assertEquals("kv".equals(type), redis.exists(id));
		DataSetCacheMeta meta = spi.getMeta(id);
		assertEquals(7, meta.getRowCount());
		spi.delete(id);
		assertFalse(redis.exists(id));
		if ("tempfile".equals(type)) {
			// the meta URL stays in the distributed cache until it expires: check the files
			FileServerTempFileMetaImpl fsMeta = (FileServerTempFileMetaImpl) meta;
			// 7 rows at 3 a page give 3 page files, and each is removed along with the meta file.
			assertEquals(3, fsMeta.getPageUrls().size());
			for (String url : fsMeta.getPageUrls().values())
				assertFalse(new File(url).exists());
			assertFalse(new File(fsMeta.getMetaUrl()).exists());
		} else {
			assertNull(spi.getMeta(id));
		}
		if ("local".equals(type))
			assertFalse(Files.exists(dir.resolve(id)));
	}

	@Test
	void entriesExpireAfterTheHintTimeout() throws Exception {
		// local is left out because its entries stay until deleted.
		String[] types = { "kv", "tempfile" };
		String[] ids = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			CacheHint hint = hint(types[i]);
			hint.setTimeout(1000);
			ids[i] = build(hint, 4).getCacheId();
			assertTrue(DataSetCacheSpiFactory.getSpi(types[i]).getMeta(ids[i]) != null);
		}
		// 1.5 s of sleep against a 1000 ms timeout leaves a margin of 500 ms for expiry.
		Thread.sleep(1500);
		for (int i = 0; i < types.length; i++)
			assertNull(DataSetCacheSpiFactory.getSpi(types[i]).getMeta(ids[i]), types[i]);
	}

	@Test
	void storageFactoryDefaultClassPropertyAndUnknownTypes() {
		// With no algo.storage set, the default storage is LocalStorage3.
		assertTrue(StorageFactory.get(null) instanceof LocalStorage3);
		System.setProperty("algo.storage", "mine");
		System.setProperty("algo.storage.mine.class", MyStorage.class.getName());
		assertTrue(StorageFactory.get(null) instanceof MyStorage);
		System.setProperty("algo.storage", "nosuch");
		// An unknown storage name, SPI type or serializer name each throws AlgoException.
		assertThrows(AlgoException.class, () -> StorageFactory.get(null));
		assertThrows(AlgoException.class, () -> DataSetCacheSpiFactory.getSpi("nosuch"));
		assertThrows(AlgoException.class, () -> KVSerializerFactory.getKVSerializer("json", null));
	}
}
