/*
 * Mutable holder for a chapter index, a stored offset and a separate actual offset. Only the
 * actual offset has a getter, and toString prints all three.
 */
package com.cloud.reader.bookread.text;

public class ChapterPosition {
	private int index;
	private long offset;
	private long actualOffset;

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getActualOffset() {
		return actualOffset;
	}

	public void setActualOffset(long actualOffset) {
		this.actualOffset = actualOffset;
	}

	@Override
	public String toString() {
		return "index: " + index + ", offset: " + offset + ", actualOffset: " + actualOffset;
	}
}
