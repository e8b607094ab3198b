/*
 * Holds one book note as a plain serializable record: the book and chapter it belongs to, the
 * reading position and percentage, a begin/end location range, a mark color, the note text, and
 * the id that NoteAdapter passes to the database when the note text is edited. Each field is read
 * and written through its own accessor with no checks, so callers decide ranges and consistency.
 * NoteAdapter reads the name, chapter, type, percentage, note content, last read time and id to
 * draw and edit a note row. getSummary is the only accessor that reshapes its value on the way
 * out.
 */
package com.cloud.reader.favorite.note;

import com.cloud.base.model.ReadRecord;

import java.io.Serializable;

public class BookNote implements ReadRecord, Serializable {
	/**
	 * NoteAdapter treats this as a path. When it does not end in .txt or .gif, or there is no
	 * chapter name, the row title is the text after the last slash.
	 */
	private String bookName = null;//书名
	/**
	 * NoteAdapter caps the shown value at 100, so larger values may be stored here.
	 */
	private int percentum = 0;//百分比
	private long time = 0;//阅读时间
	private String summary = null;//显示的内容
	private long MarkExcursion = 0;//偏移位置
	private int SectOffset = 0;
	private String ChapterName = null;//章节名称
	private String bookID;
	private int siteFlag;
	private String siteID;
	private int chapterIndex;// 章节索引

	private String chapterURL;//网络书籍的URL
	private String lastReadTime = null;
	private int offset;
	/**
	 * When this is 0, NoteAdapter strips leading blanks from the chapter name before showing it;
	 * other values show the name as stored.
	 */
	private int type;
	/**
	 * Begin and end are stored independently, and nothing here checks that begin comes before end.
	 */
	private long noteBeginLocation;
	private long noteEndLocation;
	private int color;// 标记颜色
	private String noteContent;// 笔记内容
	/**
	 * Key used to find this note in the database when its content is updated.
	 */
	private int id;

	// 选中标示
	private boolean isSelected = false;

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
	 * Returns null both when no summary is set and when the stored text is the literal string
	 * "null". Any other value comes back trimmed, so "  abc " yields "abc", while the field keeps
	 * the untrimmed text.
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

	public long getNoteBeginLocation() {
		return noteBeginLocation;
	}

	public void setNoteBeginLocation(long noteBeginLocation) {
		this.noteBeginLocation = noteBeginLocation;
	}

	public long getNoteEndLocation() {
		return noteEndLocation;
	}

	public void setNoteEndLocation(long noteEndLocation) {
		this.noteEndLocation = noteEndLocation;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getNoteContent() {
		return noteContent;
	}

	public void setNoteContent(String noteContent) {
		this.noteContent = noteContent;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
