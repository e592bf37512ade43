package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.AlgoException;

/**
 * No quote of memory is left for a store.
 */
public class MemoryAllocateException extends AlgoException {

	private static final long serialVersionUID = 1L;

	public MemoryAllocateException(String message) {
		super(message);
	}
}
