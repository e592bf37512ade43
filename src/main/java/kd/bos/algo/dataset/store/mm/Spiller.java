package kd.bos.algo.dataset.store.mm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Moves a memory holder's rows to disk: in the caller's thread, or on a pool when one is given.
 */
public class Spiller {
	private final ExecutorService pool;

	Spiller(ExecutorService pool) {
		this.pool = pool;
	}

	/**
	 * False when the pool's queue is full and the holder was left as it is.
	 */
	public boolean write(StoreUnitHolder holder) {
		if (pool == null) {
			holder.spill();
			return true;
		}
		try {
			pool.execute(holder::spill);
			return true;
		} catch (RejectedExecutionException e) {
			return false;
		}
	}
}
