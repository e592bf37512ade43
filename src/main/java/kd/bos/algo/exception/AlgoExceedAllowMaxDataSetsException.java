/*
 * Reports that one thread has too many open datasets. It carries both the count found and the
 * limit passed, so a handler can show them through the getters.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;

/**
 * A thread holds more open datasets than algo.limit.threadMaxDatasetCount.
 */
public class AlgoExceedAllowMaxDataSetsException extends AlgoException {

	private static final long serialVersionUID = 1L;

	private final int count;

	private final int maxCount;

	public AlgoExceedAllowMaxDataSetsException(String message, int count, int maxCount) {
		super(message);
		this.count = count;
		this.maxCount = maxCount;
	}

	public int getCount() {
		return count;
	}

	public int getMaxCount() {
		return maxCount;
	}
}
