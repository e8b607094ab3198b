/*
 * Keeps an in-memory map of history entries keyed by path or book name, filled from
 * HistoryDatabase and read back through lookups for display text, a timestamp, and existing files
 * outside PathUtil's root directory. One shared instance is created on the first getInstance()
 * call. Callers run load() before any lookup, and clear() empties the map and marks it unloaded.
 */
package com.cloud.reader.favorite;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 存放"收藏"的缓存，保存书或文件的路径和时间
 *
 */
public class FavoriteCache {

	// 缓存Map
	private HashMap<String, FavoriteItem> entries = null;
	/**
	 * Set from loadHistoryMap's result in load(). An exception there leaves the previous value,
	 * and clear() resets it to false.
	 */
	private boolean loaded;
	private static FavoriteCache instance = null;

	private FavoriteCache() {
		loaded = false;
	}

	public static FavoriteCache getInstance() {
		if (instance == null) {
			instance = new FavoriteCache();
		}
		return instance;
	}

	/**
	 * The entries map is null until load(), so this and the lookups below need load() first. Both
	 * path getters return the last read chapter name (kept in encodedPath), trimmed and formatted.
	 */
	public String getFilePath(String bookname) {
		FavoriteItem fi = entries.get(bookname);
		return fi != null ? BookFileUtils.toDisplayText(AppUtils.trimLeadingBlank5(fi.encodedPath))
				: null;
	}

	public String getDisplayPath(String bookname) {
		FavoriteItem fi = entries.get(bookname);
		return fi != null ? BookFileUtils.toDisplayText(AppUtils.trimLeadingBlank5(fi.encodedPath))
				: null;
	}

	/**
	 *
	 * 得到filetime
	 *
	 */
	public long getModifiedTime(String filePath) {
		// There are three outcomes: 0 for a null or empty path, -1 when the path has no entry,
		// otherwise the stored lastModified.
		long result = 0;
		if (TextUtils.isEmpty(filePath)) {
			return result;
		}
		FavoriteItem item = entries.get(filePath);
		result = item != null ? item.lastModified : -1;

		return result;
	}

	/**
	 *
	 * 得到filetime
	 *
	 */
	public long getFileTime(String filePath) {
		long result = 0;
		if (TextUtils.isEmpty(filePath)) {
			return result;
		}
		FavoriteItem item = entries.get(filePath);
		result = item != null ? item.lastModified : -1;

		return result;
	}

	public ArrayList<File> getOrphanFiles() {

		ArrayList<File> orphanList = new ArrayList<File>();

		String dataPath = PathUtil.getRootDir();

		// 如果data目录不存在，直接返回空的orphanList
		File dataFolder = new File(dataPath);
		if (dataFolder == null || !dataFolder.exists()) {
			return orphanList;
		}

		// Keys under the root directory are skipped, and every other key that names an existing
		// file is returned. For example, with root /sdcard/app, an existing /sdcard/Download/a.txt
		// is listed.
		for (Map.Entry<String, FavoriteItem> entry : entries.entrySet()) {
			String filename = entry.getKey();
			if (!filename.startsWith(dataPath)) {
				File tfile = new File(filename);
				if (tfile != null && tfile.exists()) {
					orphanList.add(new File(filename));
				}
			}
		}
		return orphanList;
	}

	public void load() {
		if (entries == null) {
			entries = new HashMap<String, FavoriteItem>();
		}

		entries.clear();

		HistoryDatabase cDB = null;

		try {
			cDB = new HistoryDatabase();
			cDB.openDatabase();
			loaded = cDB.loadHistoryMap(entries);
		} catch (Exception e) {
			Logger.debug(e);
			// Drops any partially loaded entries so that a failed load leaves an empty map.
			entries.clear();
		} finally {
			if (cDB != null) {
				cDB.close();
			}
		}
	}

	public void clear() {
		if (entries != null) {
			entries.clear();
		}
		loaded = false;
	}

	public boolean isLoaded() {
		return loaded;
	}

}
