/*
 * Holds one reading-history entry as a serializable record of book, chapter, site, position and
 * last read time, with value equality defined over nearly all of its fields. equals requires the
 * same lastReadTime and then defers to isContentEqual. isContentEqual compares every other field
 * except time, and it compares strings null-safely through isStringEqual. hashCode mixes only
 * lastReadTime, bookID and chapterIndex, all of which equals also compares, so equal entries hash
 * alike. HistoryAdapter reads the name, chapter, URL, book id, percentage and time to draw each
 * row.
 */
package com.cloud.reader.favorite.note;

import com.cloud.base.model.ReadRecord;

import java.io.Serializable;

public class ReadHistory implements ReadRecord, Serializable {

	private String bookName = null;//书名
	private int percentum = 0;//百分比
	private long time = 0;//阅读时间
	private long MarkExcursion = 0;//偏移位置
	private int SectOffset = 0;
	private String summary = null;//显示的头部
	private String ChapterName = null;//章节名称
	private String bookID;
	private int siteFlag;
	private String siteID;
	private int chapterIndex;// 章节索引

	private String chapterURL;//网络书籍的URL
	private String lastReadTime = null;
	private int type;
	/**
	 * Starts at 1, as in Bookmark.
	 */
	private int newUpdate = 1;
	private int offset;
	/**
	 * It is compared by isContentEqual, so two entries that differ only in this flag are not
	 * equal.
	 */
	private int deleteFlag = 0;

	/**
	 * Two entries are equal when they were read at the same time and have identical content. A
	 * null lastReadTime matches only another null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ReadHistory) {
			ReadHistory ra = (ReadHistory) o;
			if (isStringEqual(lastReadTime, ra.lastReadTime)) {
				return isContentEqual(o);
			}
		}
		return false;
	}

	/**
	 * Multiplies by 31 at each step. For example, a null time, a null book id and chapter 2 give
	 * 31*(31*0+0)+2 = 2.
	 */
	@Override
	public int hashCode() {
		int result = lastReadTime != null ? lastReadTime.hashCode() : 0;
		result = 31 * result + (bookID != null ? bookID.hashCode() : 0);
		result = 31 * result + chapterIndex;
		return result;
	}

	/**
	 * Public, so callers can compare two entries while ignoring when they were read; time is left
	 * out as well. Strings are compared on the raw fields, so summaries "abc" and " abc" differ
	 * even though getSummary returns "abc" for both.
	 */
	public boolean isContentEqual(Object o) {
		if (o instanceof ReadHistory) {
			ReadHistory ra = (ReadHistory) o;
			if (isStringEqual(bookName, ra.bookName) && percentum == ra.percentum && isStringEqual(summary, ra.summary) && MarkExcursion == ra.MarkExcursion
					&& SectOffset == ra.SectOffset && isStringEqual(ChapterName, ra.ChapterName) && chapterIndex == ra.chapterIndex
					&& isStringEqual(bookID, ra.bookID) && isStringEqual(siteID, ra.siteID) && siteFlag == ra.siteFlag && isStringEqual(chapterURL, ra.chapterURL)
					&& offset == ra.offset && type == ra.type && newUpdate == ra.newUpdate && deleteFlag == ra.deleteFlag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null string.
	 */
	private boolean isStringEqual(String s1, String s2) {
		if (s1 != null && s2 != null)
			return s1.equals(s2);
		else
			return s1 == null && s2 == null;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public int getPercentum() {
		return percentum;
	}

	public void setPercentum(int percentum) {
		this.percentum = percentum;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Same mapping as in BookNote: the literal text "null" becomes null, and anything else is
	 * trimmed.
	 */
	public String getSummary() {
		if (summary != null && summary.equals("null"))
			return null;
		else if (summary != null)
			return summary.trim();
		else
			return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getMarkExcursion() {
		return MarkExcursion;
	}

	public void setMarkExcursion(long markExcursion) {
		MarkExcursion = markExcursion;
	}

	public int getSectOffset() {
		return SectOffset;
	}

	public void setSectOffset(int sectOffset) {
		SectOffset = sectOffset;
	}

	public String getChapterName() {
		return ChapterName;
	}

	public void setChapterName(String chapterName) {
		ChapterName = chapterName;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public int getSiteFlag() {
		return siteFlag;
	}

	public void setSiteFlag(int siteFlag) {
		this.siteFlag = siteFlag;
	}

	public String getChapterURL() {
		return chapterURL;
	}

	public void setChapterURL(String chapterURL) {
		this.chapterURL = chapterURL;
	}

	public String getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(String lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNewUpdate() {
		return newUpdate;
	}

	public void setNewUpdate(int newUpdate) {
		this.newUpdate = newUpdate;
	}

}
