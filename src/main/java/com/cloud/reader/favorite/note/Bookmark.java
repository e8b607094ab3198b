/*
 * Holds one bookmark as a serializable record of a book's name or path, chapter, reading position
 * and percentage, a summary line and the last read time. All accessors are plain get/set with no
 * checks. Unlike BookNote and ReadHistory, getSummary returns the stored text untouched, so
 * callers see exactly what was set. BookmarkAdapter and ChapterAdapter read these fields to build
 * their list rows.
 */
package com.cloud.reader.favorite.note;

import com.cloud.base.model.ReadRecord;

import java.io.Serializable;

public class Bookmark implements ReadRecord, Serializable {
	/**
	 * BookmarkAdapter shows the text after the last slash when this does not end in .txt or .gif,
	 * or when the chapter name is null.
	 */
	private String bookName = null;//书名
	private String chapterURL;//网络书籍的URL
	/**
	 * BookmarkAdapter caps the shown value at 100, while ChapterAdapter shows it as stored.
	 */
	private int percentum = 0;//百分比
	private long time = 0;//阅读时间
	private String summary = null;//显示的头部
	private int bookRecordCount = 0;
	/**
	 * When this is 0, BookmarkAdapter strips leading blanks from the chapter name; other types
	 * show the name unchanged.
	 */
	private int type;//类型
	private String lastReadTime = null;
	/**
	 * Starts at 1 rather than 0; only setNewUpdate changes it.
	 */
	private int newUpdate = 1;
	private long markExcursion = 0;//偏移位置
	private int sectOffset = 0;
	private String ChapterName = null;//章节名称
	private String bookID;
	private String showName;
	/**
	 * Defaults to -1 rather than 0 until setChapterIndex is called.
	 */
	private int chapterIndex = -1;// 章节索引
	private int offset;

	public String getChapterURL() {
		return chapterURL;
	}

	public void setChapterURL(String chapterURL) {
		this.chapterURL = chapterURL;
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

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getMarkExcursion() {
		return markExcursion;
	}

	public void setMarkExcursion(long markExcursion) {
		this.markExcursion = markExcursion;
	}

	public int getSectOffset() {
		return sectOffset;
	}

	public void setSectOffset(int sectOffset) {
		this.sectOffset = sectOffset;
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

	public String getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(String lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getNewUpdate() {
		return newUpdate;
	}

	public void setNewUpdate(int newUpdate) {
		this.newUpdate = newUpdate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
