/*
 * Carries the fields of one note change to the database layer. NoteAdapter fills only the id and
 * the new content before calling updateNoteContent, so type, locations and color keep their zero
 * defaults.
 */
package com.cloud.reader.favorite.note;

public class NoteEdit {
	private int type;
	private int noteId;
	private long beginLocation;
	private long endLocation;
	private int color;// 标记颜色
	private String content;// 笔记内容

	public long getBeginLocation() {
		return beginLocation;
	}

	public void setBeginLocation(long beginLocation) {
		this.beginLocation = beginLocation;
	}

	public long getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(long endLocation) {
		this.endLocation = endLocation;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The accessor pair is named getId/setId, but it reads and writes noteId.
	 */
	public int getId() {
		return noteId;
	}

	public void setId(int noteId) {
		this.noteId = noteId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
