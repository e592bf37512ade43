package kd.bos.algo.dataset.cache;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * What a spi stores about a cached dataset, besides its pages.
 */
public interface DataSetCacheMeta extends Serializable {

	String getId();

	RowMeta getRowMeta();

	int getRowCount();

	int getPageSize();

	/**
	 * "zip" when the pages were compressed, else null.
	 */
	String getCompressor();
}
