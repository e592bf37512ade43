/*
 * In-memory environment that builds datasets bound to itself from collections, iterators, result
 * sets, inputs and builders. It keeps registered datasets and the hash tables it creates, and
 * releases them in stages on close. Registration counts datasets per thread and process-wide. A
 * per-thread limit from AlgoConfiguration rejects registrations past it, and the process-wide
 * count is published as a gauge.
 */
package kd.bos.algo.env.jvm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.AlgoConfig;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.HashTable;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.builder.StoreDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashTableFactory;
import kd.bos.algo.dataset.input.InputDataSet;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.dataset.streamsource.IteratorDataSet;
import kd.bos.algo.dataset.streamsource.ResultSetDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.exception.AlgoExceedAllowMaxDataSetsException;
import kd.bos.algo.util.resource.ResourceHolder;
import kd.bos.monitor.sdk.KDGauge;
import kd.bos.monitor.sdk.ScheduledCollector;
import kd.bos.util.ThreadLocals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmEnvironment extends Environment {

	private static Logger logger = LoggerFactory.getLogger(JvmEnvironment.class);
	private HashSet<AbstractDataSet> dataSets = new HashSet<AbstractDataSet>();
	private HashSet<HashTable> hashtables = new HashSet<HashTable>();
	
	/**
	 * The counter is taken from the thread-local when the environment is built. All
	 * JvmEnvironments built on one thread therefore share one counter, even when they are later
	 * called from another thread.
	 */
	private final AtomicInteger threadDataSetCount = thDataSetCount.get();

	private static final ThreadLocal<AtomicInteger> thDataSetCount = ThreadLocals.create(AtomicInteger::new);
	// dataset 个数指标
	private static final AtomicInteger allDataSetCount = new AtomicInteger(0);
	private static final KDGauge GAUGE = KDGauge.build("datasetCount", "dataset count");
	

	public JvmEnvironment(AlgoConfig config) {
		super(config);
	}
	
	static {
		// The scheduled collector copies the process-wide count into the datasetCount gauge.
		ScheduledCollector.registerHandler(JvmEnvironment.class.getName(), () -> GAUGE.set(allDataSetCount.get()));
	}
	
	@Override
	public DataSet createDataSet(Collection<Object[]> rowList, RowMeta rowMeta) {
		return new CollectionDataSet(this, rowList, rowMeta);
	}

	@Override
	public DataSet createDataSet(Iterable<Object[]> iterable, RowMeta rowMeta) {
		return new IteratorDataSet(this, iterable.iterator(), rowMeta);
	}
	
	@Override
	public DataSet createDataSet(Iterator<Object[]> iterator, RowMeta rowMeta) {
		return new IteratorDataSet(this, iterator, rowMeta);
	}

	@Override
	public DataSet createDataSet(ResultSet rs) {
		return new ResultSetDataSet(this, rs);
	}

	@Override
	public DataSet createDataSet(ResultSet rs, RowMeta rowMeta) {
		return new ResultSetDataSet(this, rs, rowMeta);
	}

	@Override
	public DataSet createDataSet(Input... inputs) {
		if (inputs.length == 0)
			throw new IllegalArgumentException("Illegal input length 0");
		InputDataSet dataSet = new InputDataSet(this, inputs);
		return dataSet;
	}

	@Override
	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new StoreDataSetBuilder(this, rowMeta);
	}

	@Override
	public void execute() {
		//JVM引擎没有execute动作
	}

	@Override
	public HashTable toHashTable(AbstractDataSet dataSet, String keyField) {
		RowMeta rowMeta = dataSet.getRowMeta();
		// The key field is resolved to its column index in the dataset's row meta, and the table
		// is kept so that close can release it.
		int index = rowMeta.getFieldIndex(keyField);
		HashTable hashTable = HashTableFactory.createHashTable(dataSet, index);
		hashtables.add(hashTable);
		return hashTable;
	}

	@Override
	public void close() {
		//执行释放——先释放HashTable，后释放DataSet
		autoRelease();
	}

	/**
	 * Release runs in stages over all hash tables and a snapshot of datasets: close the tables,
	 * close datasets that have no outputs, close resources, close sub-resources, notify listeners,
	 * and finally force-close anything still open. Each stage finishes for every object before the
	 * next begins.
	 */
	private void autoRelease() {
		//TODO: 注意多线程的情况
		for (HashTable h : hashtables) {
			h.close();
		}
		//复制一份，关闭过程中dataSets会被修改
		ArrayList<AbstractDataSet> toCloseDataSets = new ArrayList<>();
		toCloseDataSets.addAll(dataSets);
		for (AbstractDataSet dataSet : toCloseDataSets) {
			// Only datasets whose output count is 0 are closed directly at this stage.
			if(dataSet.getOutputCount() == 0) {
				dataSet.close();
			}
		}
		for(HashTable h : hashtables) {
			if(h instanceof ResourceHolder) {
				((ResourceHolder)h).closeAllResources();
			}
		}
		for( AbstractDataSet dataSet : toCloseDataSets) {
			dataSet.closeAllResources();
		}

		for(HashTable h : hashtables) {
			if(h instanceof ResourceHolder) {
				((ResourceHolder)h).closeAllSubResources();
			}
		}
		for(AbstractDataSet dataSet : toCloseDataSets) {
			dataSet.closeAllSubResources();
		}
		//通知监听器已关闭
		fireClosed();
		checkAllClosed(toCloseDataSets);
	}

	private void checkAllClosed( ArrayList<AbstractDataSet> toCloseDataSets) {
		// Any dataset from the snapshot that the earlier stages left open is force-closed here.
		for (AbstractDataSet dataset : toCloseDataSets) {
			if(! dataset.isClosed()) {
				dataset.forceClose();
			}
		}
	}

	@Override
	public void registerDataSet(DataSet dataSet) {
		// The counters rise before the limit check. When the limit is exceeded, they drop again and
		// the exception is thrown before the dataset joins the set.
		incrDataSetCount();
		dataSets.add((AbstractDataSet)dataSet);
	}
	@Override
	public void unregisterDataSet(DataSet dataSet) {
		// The counters drop only when the dataset was actually registered, so unregistering the
		// same dataset twice changes nothing.
		if(dataSets.remove(dataSet)) {
			decrDataSetCount();
		}
	}
	@Override
	public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
		return new CachedDataSetBuilder(rowMeta,hint,null);
	}

	private void incrDataSetCount() {
		allDataSetCount.addAndGet(1);
		int threadCount = threadDataSetCount.addAndGet(1);
		int threadMaxDataSetCount = AlgoConfiguration.THREAD_MAX_DATASETCOUNT.getInt();
		// Example: with a limit of 1000 and 1000 datasets on this thread, the next registration
		// raises the count to 1001. It then rolls both counters back to 1000 and throws, reporting
		// each environment key's dataset count.
		if(threadCount > threadMaxDataSetCount) {
			decrDataSetCount();
			Map<String, Integer> currentThreadDataSetSize = ThreadContext.getCurrentThreadDataSetSize();
			throw new AlgoExceedAllowMaxDataSetsException("Exceed dataset count limit per thread: "
					+ threadMaxDataSetCount+ ", please close dataset as soon as possible."
					+"The size of DataSet for each AlgoKey : "+currentThreadDataSetSize
					,threadCount,threadMaxDataSetCount);
		}
	}
	
	private void decrDataSetCount() {
		int allCount = allDataSetCount.addAndGet(-1);
		int threadCount = threadDataSetCount.addAndGet(-1);
		// A counter below 0 means more unregistrations than registrations; it is reset to 0 and a
		// warning is logged.
		if(threadCount < 0) {
			threadDataSetCount.set(0);
			logger.warn("current thread dataset count:["+threadCount+"]!");
		}
		if(allCount < 0) {
			allDataSetCount.set(0);
			logger.warn("all thread dataset count:["+allCount+"]");
		}
	}

	@Override
	protected int getDataSetSize() {
		return dataSets.size();
	}


}
