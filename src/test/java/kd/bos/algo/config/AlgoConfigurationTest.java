/*
 * Checks AlgoConfiguration items read from system properties. Defaults apply when a property is
 * unset and a set property overrides them. Some items follow later changes while others keep their
 * first value. One default derives from another item, and CacheHint falls back to these settings
 * unless set.
 */
package kd.bos.algo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.CacheHint;

public class AlgoConfigurationTest {

	@AfterEach
	public void clear() {
		// Every property a test sets is cleared here, so no value leaks into the next test.
		for (String key : new String[] { "algo.groupby.hash.treshold", "algo.olap.threadpool.coresize",
				"algo.heapcache.globalMaxRows", "algo.datasetcache.pagesize", "algo.datasetcache.timeout",
				"algo.datasetcache.maxrows", "algo.join.opt.enable" }) {
			System.clearProperty(key);
		}
	}

	@Test
	public void propertyOverridesDefault() {
		assertEquals(10000, AlgoConfiguration.GROUPBY_HASH_TRESHOLD.getInt());
		assertEquals("smart", AlgoConfiguration.HASHJOIN_POLICY.getString());
		assertEquals(3600000L, AlgoConfiguration.DATASETCACHE_TIMEOUT.getLong());
		assertFalse(AlgoConfiguration.JOIN_OPT_ENABLE.getBoolean());
		System.setProperty("algo.groupby.hash.treshold", "12");
		System.setProperty("algo.join.opt.enable", "true");
		assertEquals(12, AlgoConfiguration.GROUPBY_HASH_TRESHOLD.getInt());
		assertEquals(true, AlgoConfiguration.JOIN_OPT_ENABLE.getBoolean());
	}

	@Test
	public void mutableFollowsChangesImmutableKeepsFirstValue() {
		// GROUPBY_HASH_TRESHOLD is read again on each call, while OLAP_THREADPOOL_CORESIZE keeps
		// the value of its first read, so after the change to 6 only the first item shows 6.
		System.setProperty("algo.groupby.hash.treshold", "5");
		System.setProperty("algo.olap.threadpool.coresize", "5");
		assertEquals(5, AlgoConfiguration.GROUPBY_HASH_TRESHOLD.getInt());
		assertEquals(5, AlgoConfiguration.OLAP_THREADPOOL_CORESIZE.getInt());
		System.setProperty("algo.groupby.hash.treshold", "6");
		System.setProperty("algo.olap.threadpool.coresize", "6");
		assertEquals(6, AlgoConfiguration.GROUPBY_HASH_TRESHOLD.getInt());
		assertEquals(5, AlgoConfiguration.OLAP_THREADPOOL_CORESIZE.getInt());
	}

	@Test
	public void defaultChainsFromAnotherItem() {
		assertEquals(5000000, AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt());
		System.setProperty("algo.heapcache.globalMaxRows", "100");
		// With 100 global rows, the global cell limit becomes 2500, and the per-thread limit,
		// which derives from it, becomes 1250, half of that.
		assertEquals(2500, AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt());
		assertEquals(1250, AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt());
	}

	@Test
	public void cacheHintFallsBackToSettings() {
		// maxrows is set before the hint is built and cleared right after, yet getAllowMaxRows
		// still gives 9. Page size and timeout are set after construction and are still seen, so
		// those two are read when asked for.
		System.setProperty("algo.datasetcache.maxrows", "9");
		CacheHint hint = new CacheHint();
		System.clearProperty("algo.datasetcache.maxrows");
		System.setProperty("algo.datasetcache.pagesize", "7");
		System.setProperty("algo.datasetcache.timeout", "1234");
		assertEquals(7, hint.getPageSize());
		assertEquals(1234L, hint.getTimeout());
		assertEquals(9, hint.getAllowMaxRows());
		hint.setPageSize(3);
		// 2 seconds become 2000 because the timeout is kept in milliseconds.
		hint.setTimeout(2, java.util.concurrent.TimeUnit.SECONDS);
		hint.setAllowMaxRows(4);
		assertEquals(3, hint.getPageSize());
		assertEquals(2000L, hint.getTimeout());
		assertEquals(4, hint.getAllowMaxRows());
	}
}
