/*
 * Callable that carries a Priority; PriorityThreadPool.submit requires this type for Callable
 * tasks.
 */
package com.cloud.reader.common.priority;

import java.util.concurrent.Callable;

public abstract class PriorityCallable<V> extends Priority implements Callable<V> {

	public PriorityCallable() {
	}

	public PriorityCallable(int level, int order) {
		super(level, order);
	}

}
