/*
 * Holds one table-of-contents entry: title, target file, nesting level and the expansion state
 * used by the chapter list.
 */
package com.cloud.reader.bookread.epub;

public class EpubChapter {
	private String title;
	private String href;
	/**
	 * Level 1 marks a top-level chapter for the list and paging code.
	 */
	private int level = 0;
	private int index;
	private boolean hasChildren = false;
	private boolean expanded = false;

	EpubChapter() {
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public boolean isHasChildren() {
		return this.hasChildren;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	/**
	 * Drops a '#' fragment found after the last '.', so "ch1.html#s2" becomes "ch1.html"; href
	 * must be non-null.
	 */
	public void setHref(String href) {
		int pos = href.lastIndexOf('.');
		if (pos != -1) {
			int pos2 = href.indexOf("#", pos);
			if (pos2 != -1) {
				this.href = href.substring(0, pos2);
				return;
			}
		}
		this.href = href;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
