package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * A dataset kept in a cache storage, read page by page by its cache id.
 */
@SdkPublic
public interface CachedDataSet {

	String getCacheId();

	RowMeta getRowMeta();

	int getRowCount();

	List<Row> getList(int begin, int length);

	interface Builder {

		void append(Row row);

		void append(Iterator<Row> iter);

		CachedDataSet build();
	}
}
