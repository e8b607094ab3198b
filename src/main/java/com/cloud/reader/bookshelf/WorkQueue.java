package com.cloud.reader.bookshelf;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A queue of background tasks run by a fixed number of worker threads. clear() drops the tasks
 * that have not started; shutdown() lets the running ones finish and stops the workers. A later
 * submit starts new workers, so the queue can be used again after a shutdown.
 */
public class WorkQueue {
	private final int threads;
	private ThreadPoolExecutor executor;

	public WorkQueue(int threads) {
		this.threads = Math.max(1, threads);
	}

	public synchronized void submit(Runnable task) {
		if (task == null) {
			return;
		}
		if (executor == null || executor.isShutdown()) {
			executor = new ThreadPoolExecutor(threads, threads, 0L,
					TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		executor.execute(task);
	}

	public synchronized void clear() {
		if (executor != null) {
			executor.getQueue().clear();
		}
	}

	public synchronized void shutdown() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
}
