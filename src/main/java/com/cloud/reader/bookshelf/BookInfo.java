/*
 * Plain data holder for one shelf book, with empty or zero defaults for the optional fields.
 */
package com.cloud.reader.bookshelf;

public class BookInfo {
	public String path;
	public int type;
	public String name;
	public long lastModified = 0;
	public String source;
	public String summary = "";
	public int progress = 0;
	public String coverUrl = "";
	public int readStatus = 0;
	public BookShelf.ItemState sortMode = BookShelf.ItemState.NONE;
	public String note = "";
}
