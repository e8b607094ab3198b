/*
 * Holds the state every page provider shares: the current chapter index, title, chapter titles, a
 * bookmark list and a loaded flag. getPage and getCurrentPage pass straight through to the
 * subclass hooks loadPage and loadCurrentChapter. Both subclasses fill the bookmark list in
 * prepare. Bookmark lookup and removal only match bookmarks whose chapter index equals the current
 * chapterIndex and whose offset lies in the half-open range [start, end).
 */
package com.cloud.reader.bookread.text.cache;

import com.cloud.reader.bookread.text.ViewerActivity;
import com.cloud.reader.favorite.note.Bookmark;

import java.util.ArrayList;

public abstract class BasePageProvider implements PageProvider {

	protected int chapterIndex = 0;
	protected ArrayList<String> chapterTitles;
	protected String title;
	protected ArrayList<Bookmark> bookmarks;
	protected boolean loaded = false;
	private int lastIndex = -1;
	private int pendingIndex = -1;

	public ViewerActivity activity;

	public BasePageProvider(ViewerActivity activity, int chapterIndex) {
		this.activity = activity;
		this.chapterIndex = chapterIndex;
	}

	protected abstract ChapterFile loadPage(int p);

	protected abstract ChapterFile loadCurrentChapter();

	public abstract boolean prepare();

	public abstract boolean release();

	@Override
	public abstract boolean isLastPage();

	public boolean isPagingEnabled() {
		return true;
	}

	public boolean isScrollMode() {
		return false;
	}

	/**
	 * Stops at the first match. For example, a bookmark at offset 100 matches [100, 200) but not
	 * [50, 100). A null or empty list gives false.
	 */
	public boolean hasBookmarkInRange(long start, long end) {
		if (bookmarks != null && bookmarks.size() != 0) {
			for (Bookmark bookmark : bookmarks) {
				if (bookmark.getChapterIndex() == chapterIndex
						&& bookmark.getOffset() >= start
						&& bookmark.getOffset() < end) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes at most the first match in [start, end), within the current chapter. The result tells whether
	 * bookmarks existed, not whether one was removed.
	 */
	public boolean removeBookmarkInRange(long start, long end) {
		if (bookmarks != null && bookmarks.size() != 0) {
			Bookmark item = null;
			for (Bookmark bookmark : bookmarks) {
				if (bookmark.getChapterIndex() == chapterIndex
						&& bookmark.getOffset() >= start
						&& bookmark.getOffset() < end) {
					item = bookmark;
					break;
				}
			}
			if (item != null) {
				// The match is removed after the loop rather than inside it, so the list is never
				// changed while it is being iterated.
				bookmarks.remove(item);
			}

			return true;
		}

		return false;
	}

	public boolean addBookmark(Bookmark bookmark) {
		// The list is created lazily, so a bookmark can be added before prepare has loaded any.
		// Duplicates are not checked.
		if (bookmarks == null)
			bookmarks = new ArrayList<Bookmark>();
		bookmarks.add(bookmark);
		return true;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	@Override
	public ChapterFile getPage(int p) {
		return loadPage(p);
	}

	@Override
	public ChapterFile getCurrentPage() {
		return loadCurrentChapter();
	}

	@Override
	public int getChapterIndex() {
		return chapterIndex;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public int getPendingIndex() {
		return pendingIndex;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isLoaded() {
		return loaded;
	}

}
