package kd.bos.algo;

import java.util.Iterator;

import kd.sdk.annotation.SdkPublic;

/**
 * Rows of one RowMeta, read once in order.
 */
@SdkPublic
public interface DataSet extends Iterator<Row>, AutoCloseable {

	RowMeta getRowMeta();

	@Override
	void close();
}
