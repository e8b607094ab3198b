package com.cloud.reader.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookshelf.item.BookShelfItem;
import com.cloud.reader.favorite.BookmarkDb;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.util.FileUtils;
import com.obnoren.util.AppInfoUtils;
import com.toutiao.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File helpers of the bookshelf: cover files, display names, book keys, the saved item order of a
 * folder, deleting a book with its records, and the home-screen shortcut.
 *
 * Covers live in the "covers" folder of the storage root, named by the MD5 of the lower-cased
 * absolute path (the key BookShelfDatabase uses too): a book cover is "<md5>.jpg", a folder cover
 * (built from its first four children) "<md5>.png".
 */
public class BookFileUtils {

	private static final String COVERS_DIR = "/covers/";
	private static final String SHELF_INDEX = "shelf_index";
	private static final String SYSTEM_SETTING = "SYSTEM_SETTING";
	private static final String KEY_SHORTCUT = "shortcut_created";

	private static String[] bookSuffixes;
	private static String[] imageSuffixes;

	// ~ covers

	/** The cover file of a book (JPEG). Null for an empty path. */
	public static String getBookCoverPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		return PathUtil.resolvePath(COVERS_DIR) + coverKey(path) + ".jpg";
	}

	/** The cover file of a folder (PNG), built from its first children. Null for no folder. */
	public static String getCoverCachePath(File dir) {
		if (dir == null) {
			return null;
		}
		return PathUtil.resolvePath(COVERS_DIR) + coverKey(dir.getAbsolutePath()) + ".png";
	}

	private static String coverKey(String path) {
		return StringUtils.md5(path.toLowerCase(Locale.getDefault()));
	}

	public static boolean isImageFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		if (imageSuffixes == null) {
			imageSuffixes = ApplicationInit.appContext.getResources().getStringArray(
					R.array.fileEndingImage);
		}
		String lower = path.toLowerCase(Locale.getDefault());
		for (String suffix : imageSuffixes) {
			if (lower.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The image a book cover is made from: an image file is its own cover, a book archive (.cro)
	 * gives the "cover.jpg" it holds, extracted to the temp folder. Null when there is none.
	 */
	public static String findCoverImage(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		if (isImageFile(path)) {
			return path;
		}
		if (BookArchive.isCroFile(path)) {
			String output = PathUtil.resolvePath("/temp/" + coverKey(path) + ".jpg");
			try {
				if (BookArchive.extractCover(path, output)) {
					return output;
				}
			} catch (Throwable e) {
				Logger.error(e);
			}
		}
		return null;
	}

	// ~ names and keys

	/**
	 * A name or text as the shelf shows it: trimmed, with a known book file extension (list_file,
	 * HTML, .cro) dropped, e.g. "三国.txt" gives "三国". Null stays null.
	 */
	public static String toDisplayText(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		String lower = trimmed.toLowerCase(Locale.getDefault());
		for (String suffix : getBookSuffixes()) {
			if (lower.length() > suffix.length() && lower.endsWith(suffix)) {
				return trimmed.substring(0, trimmed.length() - suffix.length());
			}
		}
		return trimmed;
	}

	private static String[] getBookSuffixes() {
		if (bookSuffixes == null) {
			String[] files = ApplicationInit.appContext.getResources().getStringArray(R.array.list_file);
			String[] html = ApplicationInit.appContext.getResources().getStringArray(R.array.fileEndingHTML);
			String[] all = new String[files.length + html.length + 1];
			System.arraycopy(files, 0, all, 0, files.length);
			System.arraycopy(html, 0, all, files.length, html.length);
			all[all.length - 1] = BookArchive.getArchiveExtension();
			bookSuffixes = all;
		}
		return bookSuffixes;
	}

	/**
	 * The key of a book by its file name: lower-cased, without the extension ("Abc.txt" gives
	 * "abc"). Downloads of a book are kept under this name, and the name search matches it.
	 */
	public static String getBookKey(String name) {
		if (name == null) {
			return null;
		}
		String lower = name.toLowerCase(Locale.getDefault());
		int dot = lower.lastIndexOf('.');
		return dot > 0 ? lower.substring(0, dot) : lower;
	}

	/** The key of a book's downloaded text (its chapter folder "/download/<name>"). */
	public static String getTxtPath(String path) {
		return getBookKey(new File(path).getName());
	}

	/** The path of a book's UMD form: the same path with the extension ".umd". */
	public static String getUmdPath(String path) {
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		return (dot > slash + 1 ? path.substring(0, dot) : path) + ".umd";
	}

	/** The path of a folder in folder form, ending with a separator. */
	public static String getFolderPath(File dir) {
		return dir.getAbsolutePath() + File.separator;
	}

	// ~ folder index

	/** Saves the order of a folder's items, as shown on the shelf. */
	public static void saveItems(String root, List<BookShelfItem> items) {
		if (TextUtils.isEmpty(root) || items == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (BookShelfItem item : items) {
			if (item != null && item.getFile() != null) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(item.getFile().getAbsolutePath());
			}
		}
		getIndex(ApplicationInit.appContext).edit().putString(root, sb.toString()).commit();
	}

	/**
	 * The shelf entries of a folder: in the saved order (see saveItems) where one exists, then
	 * its other sub-folders and then its other books as listed.
	 */
	public static ArrayList<File> listChildren(File dir) {
		ArrayList<File> children = new ArrayList<File>();
		if (dir == null || !dir.isDirectory()) {
			return children;
		}
		String saved = getIndex(ApplicationInit.appContext).getString(dir.getAbsolutePath(), null);
		if (!TextUtils.isEmpty(saved)) {
			for (String path : saved.split("\n")) {
				File file = new File(path);
				if (file.exists()) {
					children.add(file);
				}
			}
		}
		File[] list = FileUtils.listFilesFiltered(dir, new BookFileFilter(ApplicationInit.appContext),
				false, true);
		ArrayList<File> books = new ArrayList<File>();
		for (File file : list) {
			if (children.contains(file.getAbsoluteFile())) {
				continue;
			}
			if (file.isDirectory()) {
				children.add(file);
			} else {
				books.add(file);
			}
		}
		children.addAll(books);
		return children;
	}

	private static SharedPreferences getIndex(Context context) {
		return context.getSharedPreferences(SHELF_INDEX, Context.MODE_PRIVATE);
	}

	// ~ deleting

	/**
	 * Drops what is kept beside a file that is deleted: its cover files, the cover of the folder
	 * holding it (it may show the file), and the saved order of a folder.
	 */
	public static void clearFileInfo(Context context, File file) {
		if (file == null) {
			return;
		}
		String path = file.getAbsolutePath();
		deleteIfExists(getBookCoverPath(path));
		deleteIfExists(getCoverCachePath(file));
		deleteIfExists(getCoverCachePath(file.getParentFile()));
		SharedPreferences index = getIndex(context);
		if (index.contains(path)) {
			index.edit().remove(path).commit();
		}
	}

	private static void deleteIfExists(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Deletes a book file, or a folder with everything in it, together with the records of each
	 * book: the cover record, its bookmarks, its reading history, notes and chapter records, and
	 * its shelf entry.
	 */
	public static void deleteBook(File file, BookShelfDatabase coverDb, BookmarkDb bookmarkDb,
			HistoryDatabase historyDb) {
		if (file == null || !file.exists()) {
			return;
		}
		ArrayList<File> files = new ArrayList<File>();
		collect(file, files);

		boolean bookmarksOpen = bookmarkDb != null && bookmarkDb.openDatabase();
		boolean historyOpen = historyDb != null && historyDb.openDatabase();
		try {
			for (File f : files) {
				String path = f.getAbsolutePath();
				if (coverDb != null) {
					coverDb.markDeleted(path);
				}
				if (f.isFile()) {
					if (bookmarksOpen) {
						bookmarkDb.removeFileBookmarks(path);
					}
					if (historyOpen) {
						historyDb.markHistoryDeleted(path);
						historyDb.markNotesDeleted(path);
						historyDb.deleteChapterRecords(path);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (bookmarksOpen) {
				bookmarkDb.closeDatabase();
			}
			if (historyOpen) {
				historyDb.close();
			}
		}
		FileUtils.deleteFile(file);
	}

	private static void collect(File file, List<File> out) {
		out.add(file);
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			if (list != null) {
				for (File child : list) {
					collect(child, out);
				}
			}
		}
	}

	// ~ home-screen shortcut

	public static boolean hasShortcut(Context context) {
		return context.getSharedPreferences(SYSTEM_SETTING, Context.MODE_PRIVATE)
				.getBoolean(KEY_SHORTCUT, false);
	}

	public static void markShortcutCreated(Context context) {
		context.getSharedPreferences(SYSTEM_SETTING, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_SHORTCUT, true).commit();
	}

	/**
	 * Asks the launcher for a home-screen shortcut that starts the app (the install-shortcut
	 * broadcast on older systems, a pinned shortcut from Android 8).
	 */
	public static void createShortcut(Context context) {
		try {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(
					context.getPackageName());
			int icon = context.getApplicationInfo().icon;
			if (launch == null || icon == 0
					|| !ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
				return;
			}
			launch.setAction(Intent.ACTION_MAIN);
			ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context,
					context.getPackageName() + ".launcher")
					.setShortLabel(AppInfoUtils.getAppName(context))
					.setIcon(IconCompat.createWithResource(context, icon))
					.setIntent(launch)
					.build();
			ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
