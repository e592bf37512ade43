package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Saves a dataset page by page into one kind of storage and reads it back.
 */
public interface DataSetCacheSpi {

	/**
	 * Starts an incremental save; append rows, then finish.
	 */
	void open(RowMeta rowMeta, CacheHint hint);

	void append(Row row);

	void append(Iterator<Row> iter);

	DataSetCacheMeta finish();

	DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint);

	/**
	 * Null when no cache of this id is stored (or it expired).
	 */
	DataSetCacheMeta getMeta(String id);

	List<Row> getList(DataSetCacheMeta meta, int begin, int length);

	void delete(DataSetCacheMeta meta);

	void delete(String id);
}
