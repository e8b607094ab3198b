/*
 * Thread pool whose submit overloads accept only priority-bearing tasks, wrap them in
 * PriorityFutureTask and queue them so the highest level runs first. A null task throws
 * NullPointerException, and a plain Runnable or Callable throws IllegalArgumentException.
 * cancelTasks drops the queued work of one level.
 */
package com.cloud.reader.common.priority;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPool extends ThreadPoolExecutor {

	public PriorityThreadPool(int corePool, int maxPool, long survmedia, TimeUnit unit,
			PriorityBlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePool, maxPool, survmedia, unit, workQueue, threadFactory);
	}

	@Override
	public Future<?> submit(Runnable task) {
		if (task == null)
			throw new NullPointerException();
		if (!(task instanceof PriorityRunnable))
			throw new IllegalArgumentException();
		// The wrapper is Comparable, which the priority queue needs to order its elements.
		PriorityFutureTask ftask = new PriorityFutureTask((PriorityRunnable) task, null);
		execute(ftask);
		return ftask;
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		if (task == null)
			throw new NullPointerException();
		if (!(task instanceof PriorityRunnable))
			throw new IllegalArgumentException();
		PriorityFutureTask<T> ftask = new PriorityFutureTask<T>((PriorityRunnable) task, result);
		execute(ftask);
		return ftask;
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		if (task == null)
			throw new NullPointerException();
		if (!(task instanceof PriorityCallable))
			throw new IllegalArgumentException();
		PriorityFutureTask<T> ftask = new PriorityFutureTask<T>((PriorityCallable<T>) task);
		execute(ftask);
		return ftask;
	}

	/**
	 * Affects only tasks still waiting in the queue. The queue's iterator works over a snapshot,
	 * so removing tasks during the loop does not change the loop. release runs onCancel first, and
	 * cancel(false) follows only when remove succeeds, that is, when no worker has taken the task
	 * yet.
	 */
	public void cancelTasks(int priority) {
		BlockingQueue<Runnable> queue = getQueue();
		if (queue != null && queue instanceof PriorityBlockingQueue) {
			for (Runnable runnable : queue) {
				if (runnable != null && runnable instanceof PriorityFutureTask) {
					PriorityFutureTask<?> task = (PriorityFutureTask<?>) runnable;
					if (task.getPriority() == priority) {
						task.release();
						if (remove(task))
							task.cancel(false);
					}
				}
			}
		}
	}
}
