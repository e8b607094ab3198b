package com.cloud.reader.bookread.text.tts;

/**
 * A span of page text to read aloud: its start character and its length.
 */
public class LineRange {
	public final int start;
	public final int length;

	public LineRange(int start, int length) {
		this.start = start;
		this.length = length;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}
}
