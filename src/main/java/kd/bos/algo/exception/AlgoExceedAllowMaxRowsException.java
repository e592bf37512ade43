package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;

/**
 * A cached dataset got more rows than its hint allows.
 */
public class AlgoExceedAllowMaxRowsException extends AlgoException {

	private static final long serialVersionUID = 1L;

	public AlgoExceedAllowMaxRowsException(String message) {
		super(message);
	}
}
