package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * A source of rows handed in by the library's caller.
 */
@SdkPublic
public interface Input extends Iterable<Object[]> {

	RowMeta getRowMeta();
}
