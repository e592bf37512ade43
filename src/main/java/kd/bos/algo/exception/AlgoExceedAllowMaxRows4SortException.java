package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;

/**
 * A sort needed more spill files than the merge settings allow.
 */
public class AlgoExceedAllowMaxRows4SortException extends AlgoException {

	private static final long serialVersionUID = 1L;

	private final int maxRows;

	public AlgoExceedAllowMaxRows4SortException(String message, int maxRows) {
		super(message);
		this.maxRows = maxRows;
	}

	public int getMaxRows() {
		return maxRows;
	}
}
