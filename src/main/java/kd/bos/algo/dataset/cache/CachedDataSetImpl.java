/*
 * Wraps a stored cache meta and the spi that saved it. The id, RowMeta and row count are read from
 * the meta, and getList asks the spi for rows, so both must belong to the same cache.
 */
package kd.bos.algo.dataset.cache;

import java.util.List;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class CachedDataSetImpl implements CachedDataSet {

	private DataSetCacheSpi spi;
	private DataSetCacheMeta meta;

	public CachedDataSetImpl(DataSetCacheSpi spi, DataSetCacheMeta meta) {
		this.spi = spi;
		this.meta = meta;
	}

	@Override
	public String getCacheId() {
		return meta.getId();
	}

	@Override
	public RowMeta getRowMeta() {
		return meta.getRowMeta();
	}

	@Override
	public int getRowCount() {
		return meta.getRowCount();
	}

	@Override
	public List<Row> getList(int begin, int length) {
		// begin and length are not checked here; they go to the spi unchanged.
		return spi.getList(meta, begin, length);
	}
}
