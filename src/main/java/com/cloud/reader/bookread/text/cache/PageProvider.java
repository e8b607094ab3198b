/*
 * The contract for getting chapters by index or as the current one, and for checking last-chapter
 * and cached state.
 */
package com.cloud.reader.bookread.text.cache;

/**
 * 分页阅读存储
 * 
 */
public interface PageProvider {
	ChapterFile getPage(int p);

	ChapterFile getCurrentPage();

	boolean isLastPage();

	int getChapterIndex();

	boolean isPageCached(int p);

}
