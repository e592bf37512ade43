package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * One row of a dataset: a value per field of its RowMeta.
 */
@SdkPublic
public interface Row {

	Object get(int index);

	int size();

	Object[] values();

	RowMeta getRowMeta();
}
