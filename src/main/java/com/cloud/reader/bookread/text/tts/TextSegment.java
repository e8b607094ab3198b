/*
 * Records one stretch of chapter text: its chapter id, start and end index, derived length, and
 * its offset in the joined buffer. update rewrites every field so TextOffsetIndex can recycle
 * instances.
 */
package com.cloud.reader.bookread.text.tts;

public class TextSegment {
	private long chapterId;
	private int length;
	private int startIndex;
	private int endIndex;
	private int bufferOffset;

	public TextSegment(long chapterId, int startIndex, int endIndex,
			int bufferOffset) {
		this.chapterId = chapterId;
		// Length is end minus start, e.g. 10 to 25 gives 15.
		this.length = (endIndex - startIndex);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.bufferOffset = bufferOffset;
	}

	public void update(long chapterId, int startIndex, int endIndex,
			int bufferOffset) {
		this.chapterId = chapterId;
		this.length = (endIndex - startIndex);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.bufferOffset = bufferOffset;
	}

	public final long getChapterId() {
		return this.chapterId;
	}

	public final int getStartIndex() {
		return this.startIndex;
	}

	public final int getEndIndex() {
		return this.endIndex;
	}

	public final int getLength() {
		return this.length;
	}
}
