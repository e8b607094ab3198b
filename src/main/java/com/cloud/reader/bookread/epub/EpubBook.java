/*
 * Holds a parsed EPUB's metadata and chapter list; content accumulates through appendContent and
 * the chapter list is replaced only by a non-empty list.
 */
package com.cloud.reader.bookread.epub;

import java.util.ArrayList;
import java.util.List;

public class EpubBook {

	private String title;
	private String author;
	/**
	 * Starts empty so the first appendContent gives the appended text rather than one prefixed
	 * with "null".
	 */
	private String content = "";
	private String language = "";
	private String publisher;
	private String description;
	private String coverPath;
	private String tocPath;
	private String tocTitle = null;
	/**
	 * Handed out as is by getChapters and replaced by the caller's own list in setChapters, so
	 * changes to either list show through.
	 */
	private List<EpubChapter> chapters = new ArrayList<EpubChapter>();
	private String filePath;
	private String navPath;
	private String sourceUrl;

	/**
	 * Package-private, so books are created inside this package.
	 */
	EpubBook(String filePath) {
		this.filePath = filePath;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void appendContent(String content) {
		this.content += content;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public void setTocPath(String tocPath) {
		this.tocPath = tocPath;
	}

	public List<EpubChapter> getChapters() {
		return chapters;
	}

	public void setChapters(List<EpubChapter> chapters) {
		// Null or empty lists are ignored and the previous chapters are kept. getChapters returns
		// an empty list until a non-empty list has been set.
		if (chapters == null || chapters.size() <= 0) {
			return;
		}
		this.chapters = chapters;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getNavPath() {
		return navPath;
	}

	public void setNavPath(String navPath) {
		this.navPath = navPath;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public void setTocTitle(String tocTitle) {
		this.tocTitle = tocTitle;
	}

}
