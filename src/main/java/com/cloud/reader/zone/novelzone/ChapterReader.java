/*
 * Loads chapter files page by page for one book. loadPage maps a page number to a group of ten and
 * loads that group's entries through PageListLoader when the group changes. It then downloads the
 * file at the page's offset and records it in ChapterDatabase. chapters, currentGroup and loading
 * are the state shared across calls. The static instance is only read and cleared here, never
 * created.
 */
package com.cloud.reader.zone.novelzone;

import android.app.Activity;
import android.content.Context;

import com.cloud.reader.bookread.download.DownloadArchive;
import com.cloud.reader.common.db.ChapterDatabase;
import com.cloud.reader.download.FileDownloadTask;
import com.cloud.reader.home.cache.PageListLoader;

public class ChapterReader {
	private static volatile ChapterReader instance = null;

	private String filePath;
	private String bookId;
	private String downloadPath;
	private int currentPage;
	private int totalPages;
	private DownloadArchive[] chapters;
	private FileDownloadTask downloadTask;
	private int currentGroup;
	private boolean loading;
	private int totalChapters;
	private String sourceId;
	private Activity activity;

	public static ChapterReader getInstance(Context context) {
		// Returns the stored instance or null; the context is not used and no instance is created.
		return instance != null ? instance : null;
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * The loading flag blocks re-entry; fetchChapterList runs synchronously and clears it when
	 * done.
	 */
	public void loadChapterGroup(int group) {
		if (!loading) {
			loading = true;
			currentGroup = group;
			fetchChapterList(group);
		}
	}

	public synchronized boolean loadPage(int page, boolean skipUpdate) {
		boolean isLoaded = false;

		if (!skipUpdate) {
			currentPage = page;
		}

		// Pages map ten to a group, so page 23 gives group (22 / 10) + 1 = 3 and index 22 % 10 = 2
		// within it.
		int expectedGroup = (page - 1) / 10 + 1;

		if ((expectedGroup != currentGroup)) {
			loadChapterGroup(expectedGroup);
		}

		if (chapters != null) {
			int index = (page - 1) % 10;
			if (index < chapters.length) {
				// The file goes under "/download/" plus downloadPath, named by the entry's file
				// name and extension.
				downloadTask = new FileDownloadTask(chapters[index].getDirName(), "/download/"
						+ downloadPath, chapters[index].getFileName()
						+ chapters[index].getExtension());
				if (downloadTask.download(true)) {
					// filePath and the database row change only when the download succeeds.
					filePath = downloadTask.getFilePath();
					reportPlayStats();
					isLoaded = true;
				}
			}
		}
		return isLoaded;
	}

	public void release() {
		// Only the most recent task is cancelled and its temp files deleted.
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask.deleteTempFiles();
		}
	}

	private void reportPlayStats() {
		ChapterDatabase db = new ChapterDatabase();
		db.open(activity);
		// Deleting the row before inserting keeps one record per file path.
		db.deleteBookInfo(getFilePath(), null);
		db.insertBookInfo(getFilePath(), null, getBookId(),
				getDownloadPath(), getPage());
		db.close();
	}

	private void fetchChapterList(int group) {
		PageListLoader pageLoader = new PageListLoader(activity);
		// Requests ten entries for the group, matching the group size used by loadPage.
		chapters = pageLoader.loadPages(sourceId, bookId, group, 10, 0);
		totalChapters = pageLoader.getTotalPages();
		totalPages = pageLoader.getPageSize();
		loading = false;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public String getBookId() {
		return bookId;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getPage() {
		return currentPage;
	}
}
