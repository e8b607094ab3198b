/*
 * Orders tasks by level, then by order, both descending. A PriorityBlockingQueue takes the
 * smallest element first, so the highest level leaves the queue first.
 */
package com.cloud.reader.common.priority;

@SuppressWarnings("all")
public class Priority implements Comparable {

	private int level;
	private int order;

	public Priority() {
		this(0);
	}

	public Priority(int level) {
		this(level, 0);
	}

	public Priority(int level, int order) {
		this.level = level;
		this.order = order;
	}

	public int getLevel() {
		return level;
	}

	public void onCancel() {

	}

	@Override
	public int compareTo(Object another) {

		return comparePriority((Priority) another);
	}

	/**
	 * Returns -1 when this should run first: the other is null, has a lower level, or has the same
	 * level and a lower order. Example: (3,0) against (1,5) gives -1.
	 */
	public int comparePriority(Priority another) {
		int result = 0;
		if (this != another) {
			if (another == null) {
				result = -1;
			} else if (level > another.level) {
				result = -1;
			} else if (level < another.level) {
				result = 1;
			} else {
				if (order > another.order) {
					result = -1;
				} else if (order < another.order) {
					result = 1;
				}
			}
		}
		return result;
	}
}
