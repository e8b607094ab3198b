/*
 * Saves builtin book names as one comma-joined string in the "builtin_book" preferences, and reads
 * them back as a name-to-position map cached in a static field. clearBookNames empties both the
 * cache and the file. All methods are synchronized on the class.
 */
package com.cloud.reader.util.builtin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuiltinBookStore {

	private static final String BUILTIN_BOOK_CONFIG = "builtin_book";
	private static final String TAG_BOOK_NAME = "book_names_ls";
	/**
	 * Built lazily by loadBookNames and kept until clearBookNames sets it back to null.
	 */
	private static HashMap<String, Integer> bookIndex = null;

	/**
	 * For example, ["a","b","c"] is stored as "a,b,c" and an empty list as "". This does not reset
	 * bookIndex, so FileUtil calls clearBookNames first to make the next load reread.
	 */
	public static synchronized void saveBookNames(Context context,
			List<String> nameList) {
		SharedPreferences config = context.getSharedPreferences(
				BUILTIN_BOOK_CONFIG, 0);
		SharedPreferences.Editor edit = config.edit();
		StringBuilder sb = new StringBuilder();
		int size = nameList.size();
		for (int i = 0; i < size; i++) {
			sb.append(nameList.get(i)).append(i != (size - 1) ? "," : "");
		}
		edit.putString(TAG_BOOK_NAME, sb.toString());
		edit.commit();
	}

	/**
	 * For example, "a,b,c" gives a→0, b→1, c→2. A duplicate name keeps its last index. A missing
	 * or empty value yields an empty map, which is also cached. The cached map itself is returned.
	 */
	public static synchronized Map<String, Integer> loadBookNames(
			Context context) {
		if (bookIndex == null) {
			bookIndex = new HashMap<String, Integer>();

			SharedPreferences config = context.getSharedPreferences(
					BUILTIN_BOOK_CONFIG, 0);
			String bookNames = config.getString(TAG_BOOK_NAME, null);
			if (!TextUtils.isEmpty(bookNames)) {
				String[] lsName = TextUtils.split(bookNames, ",");
				int length = lsName.length;
				for (int i = 0; i < length; i++) {
					bookIndex.put(lsName[i], i);
				}
			}
		}

		return bookIndex;
	}

	/**
	 * Drops the cache and removes every key in the "builtin_book" preferences, not only the name
	 * list.
	 */
	public static synchronized void clearBookNames(Context context) {
		if (bookIndex != null) {
			bookIndex.clear();
			bookIndex = null;
		}
		SharedPreferences config = context.getSharedPreferences(
				BUILTIN_BOOK_CONFIG, 0);
		SharedPreferences.Editor edit = config.edit();
		edit.clear();
		edit.commit();
	}

}
