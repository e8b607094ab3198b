/*
 * Process-wide singleton that hands out increasing int ids starting at 1. nextId is synchronized,
 * so two concurrent calls cannot return the same value.
 */
package com.cloud.reader.common.priority;

public class SequenceGenerator {

	private int value;
	private int spare;

	private static class InstanceHolder {
		private static final SequenceGenerator instance = new SequenceGenerator();
	}

	public static SequenceGenerator getInstance() {
		return InstanceHolder.instance;
	}

	private SequenceGenerator() {
		init();
	}

	private void init() {
		value = 1;
		spare = 1;
	}

	public synchronized int nextId() {
		return value++;
	}

}
