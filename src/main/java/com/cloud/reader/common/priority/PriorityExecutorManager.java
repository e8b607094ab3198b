/*
 * Holds three priority thread pools, for cache, data and drawable work. All three are created when
 * the holder class first loads, on the first getInstance call. Each pool names its threads with
 * its own prefix and counter. Callers get the data pool through getDataExecutor, or cancel queued
 * tasks of one level in the cache or data pool.
 */
package com.cloud.reader.common.priority;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityExecutorManager {

	private PriorityThreadPool cacheExecutor;
	private PriorityThreadPool dataExecutor;
	private PriorityThreadPool drawableExecutor;

	private static class InstanceHolder {
		private static final PriorityExecutorManager instance = new PriorityExecutorManager();
	}

	public static PriorityExecutorManager getInstance() {
		return InstanceHolder.instance;
	}

	private PriorityExecutorManager() {
		initExecutors();
	}

	private void initExecutors() {
		// A pool starts threads beyond its core count only when its queue refuses a task. A
		// PriorityBlockingQueue never refuses one, so extra work waits there in priority order; 10
		// is only its starting capacity.
		cacheExecutor = new PriorityThreadPool(3, 15, 10L, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>(10), new ThreadFactory() {
					// Each pool has its own counter, so thread names run #1, #2 and so on within
					// that pool.
					private final AtomicInteger counter = new AtomicInteger(1);

					@Override
					public Thread newThread(Runnable r) {
						return new Thread(r, "Cache Priority #" + counter.getAndIncrement());
					}
				});

		dataExecutor = new PriorityThreadPool(5, 15, 10L, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>(10), new ThreadFactory() {
					private final AtomicInteger counter = new AtomicInteger(1);

					@Override
					public Thread newThread(Runnable r) {
						return new Thread(r, "Data Priority #" + counter.getAndIncrement());
					}
				});

		drawableExecutor = new PriorityThreadPool(5, 128, 10L, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>(10), new ThreadFactory() {
					private final AtomicInteger counter = new AtomicInteger(1);

					@Override
					public Thread newThread(Runnable r) {
						return new Thread(r, "Drawable Priority #" + counter.getAndIncrement());
					}
				});
	}

	public PriorityThreadPool getDataExecutor() {
		return dataExecutor;
	}

	/**
	 * Removes and cancels the queued cache tasks whose level equals priority. Tasks that are
	 * already running are left alone.
	 */
	public void cancelCacheTasks(int priority) {
		if (cacheExecutor != null) {
			cacheExecutor.cancelTasks(priority);
		}
	}

	public void cancelDataTasks(int priority) {
		if (dataExecutor != null) {
			dataExecutor.cancelTasks(priority);
		}
	}
}
