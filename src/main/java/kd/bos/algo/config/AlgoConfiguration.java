/*
 * Declares the algo engine's tunable settings as public static configuration items, each pairing a
 * property key with a default value and a description. Callers read the current value through
 * getters such as `getInt` and `getLong`, as `CacheHint` does for timeout, page size and max rows.
 * The items cover input and sort thread pools, sort merge, join and group-by thresholds, heap
 * cache and memory manager limits, buffer sizes, temp IO, dataset caching and dataset count
 * limits. Some defaults are lambdas that read other items, so changing one setting can shift the
 * defaults of the items derived from it.
 */
package kd.bos.algo.config;

public class AlgoConfiguration {
	
	/**
	 * The input thread pool items are built with `ImmutableConfigurationItem` and the later tuning
	 * items with `MutableConfigurationItem`; keep each new item on the same class as its
	 * neighbours when adding one.
	 */
	public static final ConfigurationItem<java.lang.Integer> PARALLELINPUT_THREADPOOL_CORESIZE=new ImmutableConfigurationItem<>("algo.input.parallel.threadpool.coresize", 0,"Input threadpool(cached) core size.");
	
	public static final ConfigurationItem<java.lang.Integer> PARALLELINPUT_THREADPOOL_MAXSIZE=new ImmutableConfigurationItem<>("algo.input.parallel.threadpool.maxsize",1000,"Input threadpool(cached) max size.");
	
	/**
	 * Default parallelism is 32 and the per-input buffer holds 4000.
	 */
	public static final ConfigurationItem<java.lang.Integer> PARALLELINPUT_PARRALLELISM=new ImmutableConfigurationItem<>("algo.input.parallel.parrallelism", 32,"Input parrel parrallelism.");
	
	public static final ConfigurationItem<java.lang.Integer> PARALLELINPUT_BUFFERSIZE=new ImmutableConfigurationItem<>("algo.input.parallel.buffersize", 4000,"Input parrel buffersize.");
	
	public static final ConfigurationItem<java.lang.Boolean> INPUT_RUNNABLE_WRAP=new MutableConfigurationItem<>("algo.input.runnable.wrap",true,"If input runnable should be runnable.");
	
	public static final ConfigurationItem<java.lang.Integer> SORT_THREADPOOL_CORESIZE=new ImmutableConfigurationItem<>("algo.sort.threadpool.coresize", 3,"Sort threadpool(cached) core size.");
	
	public static final ConfigurationItem<java.lang.Integer> SORT_THREADPOOL_MAXSIZE=new ImmutableConfigurationItem<>("algo.sort.threadpool.maxsize",1000,"Sort threadpool(cached) max size.");
	
	public static final ConfigurationItem<java.lang.Boolean> SORT_RUNNABLE_WRAP=new MutableConfigurationItem<>("algo.sort.runnable.wrap",true,"If sort runnable should be runnable.");
	
	/**
	 * Sort merge defaults: buffers of 10000 rows, 3 buffers, a merge threshold of 100 and a merge
	 * unit of 10.
	 */
	public static final ConfigurationItem<java.lang.Integer> SORTMERGE_BUFFER_SIZE=new MutableConfigurationItem<>("algo.sort.sortmerge.buffer.size",10000,"Sort merge buffer size(row count).");
	
	public static final ConfigurationItem<java.lang.Integer> SORTMERGE_BUFFER_NUMBER=new MutableConfigurationItem<>("algo.sort.sortmerge.buffer.number",3,"Sort merge buffer number.");
	
	public static final ConfigurationItem<java.lang.Integer> SORTMERGE_MERGE_THRESHOLD=new MutableConfigurationItem<>("algo.sort.sortmerge.merge.threshold",100,"SortMerge merge threshold number.");
	
	public static final ConfigurationItem<java.lang.Integer> SORTMERGE_MERGE_UNIT=new MutableConfigurationItem<>("algo.sort.sortmerge.merge.unit",10,"SortMerge merge unit.");
	
	public static final ConfigurationItem<java.lang.Integer> TOPBY_ORDERTOP_THRESHOLD=new MutableConfigurationItem<>("algo.sort.topby.ordertop.threshold",100000,"TopBy use order-top threshold.");
	
	/**
	 * By its description this compares nested table rows times field count with 200000; e.g. 10000
	 * rows with 25 fields gives 250000, which is not below the threshold.
	 */
	public static final ConfigurationItem<java.lang.Integer> JOIN_NESTLOOP_TRESHOLD=new MutableConfigurationItem<>("algo.join.nestloop.treshold",200000,"Use IndexedNestLoop join operator when nest table size*fieldCount less then treshold value.");
	
	/**
	 * A string-valued item whose default is "smart"; by its description `HASHJOIN_MAXMEMROWCOUNT`
	 * applies only under that policy.
	 */
	public static final ConfigurationItem<java.lang.String> HASHJOIN_POLICY=new MutableConfigurationItem<>("algo.hashjoin.policy", "smart","hashjoin policy, smart or memory.");
	
	public static final ConfigurationItem<java.lang.Integer> HASHJOIN_MAXMEMROWCOUNT=new MutableConfigurationItem<>("algo.hashjoin.maxMemRowCount", 100000,"Hash join max memory row count when using smart policy.");
	
	public static final ConfigurationItem<java.lang.Integer> GROUPBY_HASH_TRESHOLD=new MutableConfigurationItem<>("algo.groupby.hash.treshold",10000,"use hash groupby operator where hash size less then treshold value.");
	
	/**
	 * The global heap-cache row limit of 400000 also feeds the memory manager's global cell limit
	 * below.
	 */
	public static final ConfigurationItem<java.lang.Integer> HEAPCACHE_MAXROWS_GLOBAL=new MutableConfigurationItem<>("algo.heapcache.globalMaxRows",400000,"Heap cache max rows for global.");
	
	public static final ConfigurationItem<java.lang.Integer> HEAPCACHE_MAXROWS_SORT=new MutableConfigurationItem<>("algo.heapcache.sortMaxRows",500000,"Heap cache max rows for sort.");
	
	public static final ConfigurationItem<java.lang.Integer> HEAPCACHE_MAXROWS_MERGEJOIN=new MutableConfigurationItem<>("algo.heapcache.mergejoinMaxRows",500000,"Heap cache max rows for mergejoin.");

	public static final ConfigurationItem<java.lang.Boolean> MM_ENABLE=new MutableConfigurationItem<>("algo.mm.enable",true,"MemoryManager enable.");
	
	/**
	 * The default is a lambda reading `HEAPCACHE_MAXROWS_GLOBAL`: 400000 × 25 gives 10000000
	 * cells. The product is an int, so a global row setting above 85899345 would overflow.
	 */
	public static final ConfigurationItem<java.lang.Integer> MM_LIMIT_GLOBALMAXCELLS=new MutableConfigurationItem<>("algo.mm.limit.globalMaxCells",()->AlgoConfiguration.HEAPCACHE_MAXROWS_GLOBAL.getInt()*25,"MemoryManager global max cells limit.");
	
	/**
	 * Halves the global cell limit, so with default settings it chains to 10000000 / 2 = 5000000
	 * cells per thread.
	 */
	public static final ConfigurationItem<java.lang.Integer> MM_LIMIT_THREADMAXCELLS=new MutableConfigurationItem<>("algo.mm.limit.threadMaxCells",()->AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt()/2,"MemoryManager thread max cells limit.");
	
	public static final ConfigurationItem<java.lang.Integer> MM_LIMIT_STANDALONEMAXCELLS=new MutableConfigurationItem<>("algo.mm.limit.standaloneMaxCells",100000,"MemoryManager cache max cells per standalone store.");
	
	public static final ConfigurationItem<java.lang.Integer> MM_LIMIT_MAPMAXCELLS=new MutableConfigurationItem<>("algo.mm.limit.mapMaxCells", 5000000,"MemoryManager map index(used by hashjoin,groupby,nestloop join) max cells limit.");
	
	/**
	 * Cell quota and block sizes used by the memory manager: 1000 cells per quote and 1000000 per
	 * block.
	 */
	public static final ConfigurationItem<java.lang.Integer> MM_ALLOCATE_ONEQUOTECELLS=new ImmutableConfigurationItem<>("algo.mm.allocate.oneQuoteCells",1000,"MemoryManger allocate cells per quote.");
	
	public static final ConfigurationItem<java.lang.Integer> MM_ALLOCATE_ONEBLOCKCELLS=new MutableConfigurationItem<>("algo.mm.allocate.oneBlockCells",1000000,"MemoryManger allocate cells per block.");
	
	public static final ConfigurationItem<java.lang.Integer> MM_ALLOCATE_HUBEROWFIELDS=new ImmutableConfigurationItem<>("algo.mm.allocate.hugeRowFields",200,"MemoryManger quote huge row fields.");
	
	public static final ConfigurationItem<java.lang.Integer> MM_SPILL_ASYNC_THREADPOOL_SIZE=new ImmutableConfigurationItem<>("algo.mm.spill.async.threadpool.size",2,"MemoryManager async spill threadpool size.");
	
	public static final ConfigurationItem<java.lang.Integer> MM_SPILL_ASYNC_QUEUESIZE=new ImmutableConfigurationItem<>("algo.mm.spill.async.queuesize",2,"MemoryManager async spill threadpool size.");
	
	/**
	 * Buffer sizes are in bytes: 16384 is 16 KiB, and the sort and join buffers at 8388608 are 8
	 * MiB each.
	 */
	public static final ConfigurationItem<java.lang.Integer> MEMORY_BUFFER_PAGESIZE=new MutableConfigurationItem<>("algo.memory.buffer.pagesize", 16384,"Memory buffer page size, default 16k.");
	
	public static final ConfigurationItem<java.lang.Integer> MEMORY_SORT_BUFFER_SIZE=new MutableConfigurationItem<>("algo.memory.sort.buffer.size", 8388608,"Memory buffer size for sort.");
	
	/**
	 * The spill buffer is 65536 bytes (64 KiB), with at most 4096 async spill instances.
	 */
	public static final ConfigurationItem<java.lang.Integer> MEMORY_SPILL_BUFFER_SIZE=new MutableConfigurationItem<>("algo.memory.spill.buffer.size", 65536,"Memory buffer size for spill.");
	
	public static final ConfigurationItem<java.lang.Integer> MEMORY_SPILL_ASYN_MAXINSTANCE=new MutableConfigurationItem<>("algo.memory.spill.asyn.maxinstance", 4096,"AsynSpill max instances.");

	public static final ConfigurationItem<java.lang.Integer> MEMORY_JOIN_BUFFER_SIZE=new MutableConfigurationItem<>("algo.memory.join.buffer.size", 8388608,"Memory buffer size for join.");
	
	public static final ConfigurationItem<java.lang.Integer> OLAP_THREADPOOL_CORESIZE=new ImmutableConfigurationItem<>("algo.olap.threadpool.coresize", 2,"Olap threadpool(cached) core size.");
	
	public static final ConfigurationItem<java.lang.Integer> OLAP_THREADPOOL_MAXSIZE=new ImmutableConfigurationItem<>("algo.olap.threadpool.maxsize",16,"Olap threadpool(cached) max size.");

	public static final ConfigurationItem<java.lang.Boolean> INPUT_ASYNC=new MutableConfigurationItem<>("algo.input.async",Boolean.TRUE,"Execute input in async thread.");
	
	public static final ConfigurationItem<java.lang.Boolean> SMART_UNION=new MutableConfigurationItem<>("algo.union.smart",Boolean.TRUE,"Conbine multiple unions together.");
	
	/**
	 * The default directory is the `java.io.tmpdir` system property plus "/algo", read once when
	 * this class initializes.
	 */
	public static final ConfigurationItem<java.lang.String> IO_TMP_DIRS=new MutableConfigurationItem<>("algo.io.tmp.dirs", System.getProperty("java.io.tmpdir") + "/algo","algo/algox io tmp dirs.");
	
	public static final ConfigurationItem<java.lang.String> IO_TMP_DIRS_COMPRESS=new MutableConfigurationItem<>("algo.io.dirs.compress", "normal","use gzip compress the file");
	
	public static final ConfigurationItem<java.lang.Integer> DATASET_FETCHSIZE=new MutableConfigurationItem<>("algo.dataset.fetchsize", 1000,"dataset fetch size");
	
	public static final ConfigurationItem<java.lang.Integer> SPLIT_BYGROUP_MAXSIZE=new MutableConfigurationItem<>("algo.split.bygroup.maxsize", 10000,"split bygroup maxsize");
	
	public static final ConfigurationItem<java.lang.Integer> SPLIT_BYFILTER_MAXSIZE=new MutableConfigurationItem<>("algo.split.byfilter.maxsize", 1000,"split byfilter maxsize");
	
	public static final ConfigurationItem<java.lang.Integer> COUNTDISTINCT_TRIE_MAXSIZE=new MutableConfigurationItem<>("algo.countdistinct.trie.maxsize", 500000,"countdistinct trie maxsize");
	
	public static final ConfigurationItem<java.lang.String> COUNTDISTINCT_POLICY=new MutableConfigurationItem<>("algo.countdistinct.policy", "limited_first","countdistinct policy");
	
	public static final ConfigurationItem<java.lang.Integer> IO_PARALLEL=new MutableConfigurationItem<>("algo.io.parallel",2,"IO write/read parallel.");
	
	public static final ConfigurationItem<java.lang.Boolean> JOIN_OPT_ENABLE=new MutableConfigurationItem<>("algo.join.opt.enable",false,"algo join opt enable");
	
	/**
	 * `CacheHint` reads this value in its field initializer for each new instance and uses it as
	 * the max row count whenever its own value is not positive.
	 */
	public static final ConfigurationItem<java.lang.Integer> DATASETCACHE_MAXROWS=new MutableConfigurationItem<>("algo.datasetcache.maxrows",15000000,"DataSet cache allow max rows.");
	
	public static final ConfigurationItem<java.lang.Integer> DATASET_SPILL_MAXROWS=new MutableConfigurationItem<>("algo.dataset.spill.maxrows", 50000000,"DataSet allowed max rows for spilling to disk.");
	
	/**
	 * Long-typed and read through `getLong`; 3600000 ms is one hour, the same as
	 * `CacheHint.DefaultTimeout`, and it applies when a hint's timeout is not positive.
	 */
	public static final ConfigurationItem<java.lang.Long> DATASETCACHE_TIMEOUT=new MutableConfigurationItem<>("algo.datasetcache.timeout", 3600000L,"DataSet cache timeout.");
	
	public static final ConfigurationItem<java.lang.String> DATASETCACHE_SERIALIZE_TYPE=new MutableConfigurationItem<>("algo.datasetcache.serialize.type","row","DataSet cache serialize type.");
	
	/**
	 * `CacheHint.getPageSize` falls back to this value of 5000 when its own page size is zero or
	 * negative.
	 */
	public static final ConfigurationItem<java.lang.Integer> DATASETCACHE_PAGESIZE=new MutableConfigurationItem<>("algo.datasetcache.pagesize",5000,"DataSet cache page size.");
	
	/**
	 * Dataset count limits: 5000 for the current thread and 10000 globally.
	 */
	public static final ConfigurationItem<java.lang.Integer> THREAD_MAX_DATASETCOUNT=new MutableConfigurationItem<>("algo.limit.threadMaxDatasetCount",5000,"current thread dataset max count");
	
	public static final ConfigurationItem<java.lang.Integer> GLOBAL_MAX_DATASETCOUNT=new MutableConfigurationItem<>("algo.limit.globalMaxDatasetCount",10000,"global dataset max count");

}
