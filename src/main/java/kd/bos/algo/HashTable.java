package kd.bos.algo;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * Rows of a dataset indexed by the value of one field.
 */
@SdkPublic
public interface HashTable extends AutoCloseable {

	/**
	 * The rows whose key field holds this value; empty when none does.
	 */
	List<Row> get(Object key);

	@Override
	void close();
}
