/*
 * Runs sort tasks on one static ThreadPoolExecutor whose core and maximum sizes are read from the
 * settings when the class loads. Its threads are named Algo-Sort-n and are daemons, so they do not
 * keep the JVM alive.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * The cached pool of daemon threads that the sort mergers run on.
 */
public class SortThreadPools {
	private static final AtomicInteger threadNumber = new AtomicInteger();

	/**
	 * A SynchronousQueue holds no tasks, so once the maximum number of threads are busy, execute
	 * throws RejectedExecutionException.
	 */
	private static final ExecutorService pool = new ThreadPoolExecutor(
			AlgoConfiguration.SORT_THREADPOOL_CORESIZE.getInt(), AlgoConfiguration.SORT_THREADPOOL_MAXSIZE.getInt(),
			60L, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
				Thread thread = new Thread(r, "Algo-Sort-" + threadNumber.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			});

	public static void execute(Runnable runnable) {
		if (AlgoConfiguration.SORT_RUNNABLE_WRAP.getBoolean()) {
			runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
		}
		pool.execute(runnable);
	}
}
