/*
 * Wraps a priority task in a FutureTask that the pool's PriorityBlockingQueue can order, by
 * passing comparison on to the wrapped task's Priority. Cancelling runs the task's onCancel hook
 * first. done drops the reference once the task has finished.
 */
package com.cloud.reader.common.priority;

import java.util.concurrent.FutureTask;

@SuppressWarnings({ "unchecked", "hiding" })
public class PriorityFutureTask<V> extends FutureTask<V> implements Comparable {

	private Priority priority;

	@Override
	public int compareTo(Object another) {

		return comparePriority((PriorityFutureTask<V>) another);
	}

	@SuppressWarnings("unchecked")
	public PriorityFutureTask(PriorityCallable<V> callable) {
		super(callable);
		this.priority = callable;
	}

	@SuppressWarnings("unchecked")
	public PriorityFutureTask(PriorityRunnable callable, V o) {
		super(callable, o);
		this.priority = callable;
	}

	public int getPriority() {

		// Returns 0 after done has cleared priority.
		return priority != null ? priority.getLevel() : 0;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		release();
		return super.cancel(mayInterruptIfRunning);
	}

	public void release() {
		if (priority != null) {
			priority.onCancel();
		}
	}

	public int comparePriority(PriorityFutureTask<V> another) {
		int result = 0;
		if (this != another) {
			if (another == null) {
				result = -1;
			} else if (priority != null && another.priority != null) {
				result = priority.comparePriority(another.priority);
			}

		}

		return result;
	}

	@Override
	protected void done() {
		super.done();
		priority = null;
	}
}
