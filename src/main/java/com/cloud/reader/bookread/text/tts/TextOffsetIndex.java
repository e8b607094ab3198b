/*
 * Joins chapter text segments into one buffer for speaking and maps buffer positions back to a
 * segment and an offset within its chapter. After reset, appendSegment builds the buffer.
 * getPositionForPercent turns a progress percent into a position that findSegmentIndex and
 * getOffsetInSegment then locate, and its scan cursor resumes where the previous call stopped.
 */
package com.cloud.reader.bookread.text.tts;

import java.util.ArrayList;

public class TextOffsetIndex {
	private ArrayList<TextSegment> segments = null;
	private boolean[] contentFlags = null;
	/**
	 * -1 makes the next percent lookup rebuild the content flags; reset sets it back.
	 */
	private int contentCount = -1;
	private int lastIndex = -1;
	private int scanPos = 0, scanCount = 0;

	private StringBuffer text = new StringBuffer(512);

	public void reset() {
		this.text.delete(0, this.text.length());
		this.lastIndex = -1;
		this.contentCount = -1;
		this.scanPos = 0;
		this.scanCount = 0;
	}

	public boolean hasSegments() {
		return this.lastIndex != -1;
	}

	public void appendSegment(long chapterId, String text, int startIndex,
			int endIndex) {
		if (this.segments == null)
			this.segments = new ArrayList<TextSegment>(10);

		this.lastIndex++;
		// A slot kept from before reset is updated in place, and each segment records the buffer
		// length before its text is appended.
		if (this.segments.size() > this.lastIndex) {
			this.segments.get(this.lastIndex).update(chapterId, startIndex,
					endIndex, this.text.length());
		} else {
			TextSegment segment = new TextSegment(chapterId, startIndex,
					endIndex, this.text.length());
			this.segments.add(segment);
		}

		this.text.append(text);
	}

	public final String getText() {
		return this.text.toString();
	}

	/**
	 * Sums segment lengths until the total exceeds pos: lengths 10 and 5 with pos 12 give 1, and a
	 * pos past the end gives 0.
	 */
	public int findSegmentIndex(int pos) {
		if (this.segments != null) {
			int len = 0;
			for (int i = 0; i <= this.lastIndex; i++) {
				len += this.segments.get(i).getLength();
				if (len > pos)
					return i;
			}

			return 0;
		}

		return -1;
	}

	public int getPositionForPercent(int percent, boolean useNormalCalc) {
		int pos = -1;

		int textLen = this.text.length();
		// Built once per reset: a character counts as content unless it is in the listed separator
		// set.
		if (contentCount == -1) {
			if (this.contentFlags.length < textLen)
				this.contentFlags = new boolean[textLen];
			for (int i = 0; i < textLen; i++) {
				if (("\u3000\u300c*_&\u2026\u300d\n\r/:-?. ").indexOf(this.text
						.charAt(i) + "") == -1) {
					this.contentFlags[i] = true;
					this.contentCount++;
				} else
					this.contentFlags[i] = false;
			}

		}

		if (!useNormalCalc) {
			// E.g. contentCount 200 at 50% gives refPoint 101; a percent below one already passed
			// scans to the end, resets the cursor and returns -1.
			int refPoint = (this.contentCount * percent / 100) + 1;

			while (this.scanPos < textLen) {
				if (this.scanCount == refPoint) {
					return skipWhitespace(this.scanPos);
				} else {
					if (this.contentFlags[(this.scanPos++)])
						this.scanCount += 1;
				}

			}

			this.scanPos = 0;
			this.scanCount = 0;
			return pos;
		}

		// Proportional position: 50% of 300 characters gives 151.
		pos = (percent * textLen / 100) + 1;

		return pos;
	}

	/**
	 * Segments in segment 0's chapter get minus its start index; others sum the lengths of earlier
	 * segments from other chapters, e.g. [A 30, B 20] at index 1 gives 30.
	 */
	public int getSegmentOffset(int index) {
		int offset = 0;

		if (this.segments == null) {
			offset = -1;
		} else if (this.segments.get(index).getChapterId() == this.segments
				.get(0).getChapterId()) {
			offset = this.segments.get(0).getStartIndex() * -1;
		} else {
			long chapterId = this.segments.get(index).getChapterId();
			for (int i = 0; i < index; i++) {
				offset = (chapterId == this.segments.get(i).getChapterId()) ? offset
						: offset + this.segments.get(i).getLength();
			}

		}

		return offset;
	}

	private int skipWhitespace(int index) {
		while ((index < this.text.length() - 1)
				&& ((this.text.charAt(index) == '　')
						|| (this.text.charAt(index) == ' ')
						|| (this.text.charAt(index) == '\r') || (this.text
						.charAt(index) == '\n')))
			index++;

		return index;
	}

	public int getOffsetInSegment(int pos) {
		int segmentIndex = findSegmentIndex(pos);
		return pos - getSegmentOffset(segmentIndex);
	}

	public long getSegmentStart(int index) {
		return ((this.segments == null) || (index > this.lastIndex)) ? -1L
				: this.segments.get(index).getChapterId();
	}

	public long getLastSegmentStart() {
		return getSegmentStart(this.lastIndex);
	}

	public int getLastSegmentEnd() {
		return this.segments == null ? -1 : this.segments
				.get(this.lastIndex).getEndIndex();
	}

	public TextOffsetIndex() {
		this.contentFlags = new boolean[512];
	}
}
