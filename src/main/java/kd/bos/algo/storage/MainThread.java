/*
 * Background writer that saves pages to a cache writer while the producer keeps filling them. The
 * producer calls addPage, which queues at most 4 pages (blocking when the queue is full) and
 * starts the thread on the first page. The thread writes each page under the key "page" followed
 * by its id. end marks that no more pages will come, and waitDone blocks on the latch until the
 * thread exits. The first write failure is kept in error, stops the thread and is rethrown by the
 * next addPage.
 */
package kd.bos.algo.storage;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.RowMeta;
import kd.bos.thread.ThreadLifeCycleManager;

public class MainThread extends Thread {

	private CountDownLatch latch = new CountDownLatch(1);
	private CacheWriter writer;
	private String key;
	private RowMeta rowMeta;
	private CacheHint hint;
	private CacheStorage storage;
	private boolean started = false;
	private Runnable wrapRunnable;
	
	private LinkedBlockingQueue<Page> queue = new LinkedBlockingQueue<>(4); // max buffer 4 page.
	private volatile boolean end = false;
	private volatile AlgoException error;
	
	public MainThread(CacheWriter writer, String key, RowMeta rowMeta, CacheHint hint, CacheStorage storage) {
		this.writer = writer;
		this.key = key;
		this.rowMeta = rowMeta;
		this.hint = hint;
		this.storage = storage;
		this.wrapRunnable = ThreadLifeCycleManager.wrapRunnable(new Runnable() {
			@Override
			public void run() {
				Page page = null;
				try {
					while (true) {
						try {
							// Polling with a 10 ms timeout lets the loop recheck end and error
							// while the queue is empty.
							page = queue.poll(10, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							// An interrupt ends the writer as a failed save.
							error = new AlgoException(e);
							end = true;
						}
						if (page == null) {
							// The loop stops only once end is set and either an error exists or
							// the queue is drained, so pages queued before end are still written.
							if (end && (error != null || queue.isEmpty())) {
								break;
							}
						} else {
							// Already error, exit directly.
							if (error != null) return;
							processOne(page);
						}
					}
				} finally {
					// Counting down in finally releases waitDone on every exit path, failures
					// included.
					latch.countDown();
				}
			}
		});
	}
	
	public void end() {
		end = true;
	}
	
	@Override
	public void run() {
		this.wrapRunnable.run();
	}
	
	private void processOne(Page page) {
		try {
			writePage(writer, page);
		} catch (AlgoException e) {
			error = e;
			end = true;
		} catch (Exception e) {
			error = new AlgoException(e);
			end = true;
		} 
	}

	public void cancelOnException(AlgoException error) {
		this.error = error;
		end = true;
		waitDone();
		// 如果有已经写出的数据，只有刷出以后执行delete
		if (writer.hasFlushed()) {
			delete(key, false);
		}
	}
	
	public void waitDone() {
		// A thread that was never started has nothing to wait for.
		if (!started) return;
		try {
			latch.await();
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
		}
	}
	
	private void writePage(CacheWriter writer, Page page) throws IOException {
		String pageKey = this.getPageKey(page.getPageId());
		byte[] bytes = page.toByteArray();
		writer.put(pageKey, bytes);
	}
	
	private void delete(String id, boolean throwOnException) {
		try {
			storage.delete(id);
		} catch (Exception e) {
			if (throwOnException) {
				throw new AlgoException(e, "error delete: " + e.getMessage());
			}
		}
	}

	
	
	public String getPageKey(int page) {
		return "page" + page;
	}

	public AlgoException getError() {
		return error;
	}

	public void addPage(Page page) {
		if (this.error != null) {
			// Counting down here keeps a later waitDone from blocking after the error is rethrown.
			this.latch.countDown();
			throw this.error;
		}
		try {
			queue.put(page);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The thread starts only after the first page is queued. A writer that never receives a
		// page never starts, and waitDone then returns at once.
		if (!started) {
			this.start();
			started = true;
		}
	}
}
