package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Collects rows, then builds them into a DataSet.
 */
@SdkPublic
public interface DataSetBuilder {

	void append(Object[] values);

	DataSet build();
}
