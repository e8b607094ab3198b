/*
 * Routes a picked file to the viewer that fits its suffix, and holds the browser's file filters
 * and sort handler. openFile checks free space, then tests the lower-cased name against suffix
 * groups in a fixed order and starts a text viewer, UMD contents, the compressed-file list or a
 * book dispatch. The text, CHM and EPUB paths first copy the saved reading position from the
 * history database into the launch bundle. The sort handler and its mode are static, so all
 * instances and listSiblingFiles share one comparator, which obtainHandler rebuilds only when the
 * mode changes. currentFile is set at the start of openFile and cleared at its end, except on the
 * two bookshelf-return paths, which return early.
 */
package com.cloud.reader.browser.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.logging.XmlUtils2;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.epub.EpubBook2;
import com.cloud.reader.bookread.epub.EpubChapter;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.umd.UMDContents;
import com.cloud.reader.browser.compressfile.CompressFileActivity;
import com.cloud.reader.browser.sort.FileSizeComparator;
import com.cloud.reader.browser.sort.LastReadComparator;
import com.cloud.reader.browser.sort.PinyinComparator;
import com.cloud.reader.browser.sort.SortableComparator;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.FileUtils;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.toutiao.reader.R;
import com.obnoren.shelf.ShelfPreferences;
import com.obnoren.zip.ZipJNIInterface;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Use this class to open files
 */
public class FileOpener {

	public static File currentFile = null;
	/**
	 * Cached comparator shared by all instances; it is reused while the requested mode equals
	 * activeMode.
	 */
	private static SortableComparator<Object> activeHandler = null;
	/**
	 * Mode of activeHandler; it starts at 1, but the null handler forces the first obtainHandler
	 * call to build one.
	 */
	private static int activeMode = 1;

	private Activity activity;
	private HistoryDatabase favoriteStore;
	/**
	 * Maps a book file path to the readUrl found in its BookInfo.xml, so openBook unzips each file
	 * at most once per instance when that succeeds.
	 */
	private HashMap<String, String> readUrlCache = new HashMap<String, String>();

	private FileOpener(Activity activity) {

		this.activity = activity;
		this.favoriteStore = new HistoryDatabase();
		// Slot 0 accepts any suffix in list_file, while each later slot accepts only its own
		// entry, so getFileFilter(pos) lines up with list_file positions; for example, a
		// three-entry array gives one combined filter and two single filters.
		String[] filters = activity.getResources()
				.getStringArray(R.array.list_file);
		int filterSize = filters.length;
		fileFilters = new FileFilter[filterSize];
		for (int i = 0; i < filterSize; i++) {
			if (i == 0) {
				fileFilters[i] = new SuffixArrayFilter(filters);
			} else {
				fileFilters[i] = new ExtensionFileFilter(filters[i]);
			}
		}

	}

	public static FileOpener newInstance(Activity activity) {

		return new FileOpener(activity);
	}

	/**
	 * Returns the shared comparator for a directory listing and sets whether external roots sort
	 * first. For example, mode 1 on a path under the root dir builds a FileSizeComparator if the
	 * last mode differed. Any path outside the root forces mode 0, which the switch's default maps
	 * to PinyinComparator, as it does any value other than 1 or 2.
	 */
	public static SortableComparator<Object> obtainHandler(String path, int mode) {

		boolean externalInFront = false;
		// Secondary ordering is turned on only when the listed path is the primary or secondary
		// storage root itself, compared case-insensitively.
		if (path.equalsIgnoreCase(PathUtil.getPrimaryRoot())
				|| path.equalsIgnoreCase(PathUtil.getSecondaryRoot())) {
			externalInFront = true;
		}
		// paths outside the root always use the default ordering
		if (!path.startsWith(PathUtil.getRootDir())) {
			mode = 0;
		}
		// Reuse skips building a comparator but still updates the secondary order, since the same
		// handler serves different paths.
		if (activeMode == mode && activeHandler != null) {
			activeHandler.setSecondaryOrder(externalInFront);
			return activeHandler;
		} else {
			switch (mode) {
			default:
				activeHandler = new PinyinComparator();
				break;
			case 1:
				activeHandler = new FileSizeComparator(new String(path));
				break;
			case 2:
				activeHandler = new LastReadComparator();
				break;

			}
			activeMode = mode;
			activeHandler.setSecondaryOrder(externalInFront);
			return activeHandler;
		}
	}

	/**
	 * pos indexes the filters built in the constructor; an index at or beyond list_file's length
	 * throws.
	 */
	public FileFilter getFileFilter(int pos) {

		return fileFilters[pos];
	}

	/**
	 * Recursive search that keeps directories and any listed-suffix file whose book key contains
	 * the keyword.
	 */
	public File[] listMatchingFiles(File dir, String keyword) {
		return FileUtils.listFiles(dir, new KeywordFileFilter(keyword), true);
	}

	public File[] listFilesByFilter(File dir, int filterPos, boolean recursive) {

		return FileUtils.listFiles(dir, getFileFilter(filterPos), recursive);
	}

	/**
	 * The free-space check runs first and returns without touching currentFile or the shelf state.
	 * Suffix tests run in order, so a name matching several groups opens with the first match:
	 * text, HTML, UMD, CHM, EPUB, CRO, then zip or rar.
	 */
	public void openFile(File file, boolean backToBookShelf) {
		// 检查空间是否合适
		boolean valid = AppUtils.hasEnoughSpace(
				1024L,
				R.string.availale_not_enough_shelf);
		if (!valid) {
			return;
		}
		currentFile = file;
		if (file != null && file.exists()) {
			String name = file.getName().toLowerCase(Locale.getDefault());
			String absolutePath = file.getAbsolutePath();

			if (matchesSuffixArray(name, R.array.fileEndingText)) {
				openTextViewer(absolutePath, null);
			} else if (matchesSuffixArray(name, R.array.fileEndingHTML)) {
				// HTML files pass their sorted same-folder HTML siblings so the viewer gets the
				// whole list.
				openTextViewer(absolutePath,
						listSiblingFiles(file, R.array.fileEndingHTML));
			} else if (matchesSuffixArray(name, R.array.fileEndingUMD)) {
				final Intent intent = new Intent(activity, UMDContents.class);
				intent.putExtra("absolutePath", absolutePath);
				intent.putExtra("from", "FileBrowser");
				activity.startActivity(intent);
			} else if (isChm(name)) {
				openTextAtChapter(absolutePath, null);
			} else if (isEpub(name)) {
				openEpubChapter(absolutePath, null);
			} else if (BookArchive.isCroFile(name)) {
				openBook(absolutePath);
			} else if (name.endsWith(".zip") || name.endsWith(".rar")) {
				// 压缩包：列出其中的文件
				final Intent intent = new Intent(activity, CompressFileActivity.class);
				intent.putExtra("compressfilepath", absolutePath);
				activity.startActivity(intent);
			} else if (backToBookShelf) {
				// When an activity is on the stack, the launcher screen is reordered to front from
				// it; otherwise this activity starts it as a new task.
				BaseActivity act = ActivityStack.getInstance().getFromTop(0);
				if (act != null) {
					Intent intent = new Intent(activity, CloudReader.class);
					intent.setAction("android.intent.action.MAIN");
					intent.addCategory("android.intent.category.LAUNCHER");
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					act.startActivity(intent);
					return;
				} else {
					Intent intent = new Intent(activity, CloudReader.class);
					intent.setAction("android.intent.action.MAIN");
					intent.addCategory("android.intent.category.LAUNCHER");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
					return;
				}
			}
		} else {
			ToastUtil.showResShort(R.string.file_not_exist);
		}
		// Reached after every opened type and after a missing file, so the shelf state for the
		// file is reset and currentFile cleared once the viewer has been started.
		BookShelf.resetFileState(file);
		currentFile = null;
	}

	/**
	 * When the history table has a row for this path, the saved location and offsets from columns
	 * 2, 3 and 15 are added to the bundle; a lookup failure is logged and the viewer still opens
	 * without them.
	 */
	private void openTextViewer(String path, ArrayList<String> sibliFiles) {

		Intent intent = new Intent(activity, TextViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", "filebrowser");
		bundle.putString("absolutePath", path);
		bundle.putStringArrayList("fileList", sibliFiles);

		Cursor cursor = null;
		try {
			favoriteStore.openDatabase();
			cursor = favoriteStore.queryHistoryByPath(path);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				bundle.putLong("location",
						cursor.getLong(2));
				bundle.putInt("sectOffset",
						cursor.getInt(3));
				bundle.putInt("actualOffset",
						cursor.getInt(15));
				cursor.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (cursor != null)
				cursor.close();
			// The database is closed on every path, including when the query throws.
			favoriteStore.close();
		}
		bundle.putString("from", "filebrowser");
		intent.putExtras(bundle);
		activity.startActivity(intent);

	}

	/**
	 * Same history lookup as openTextViewer, but it also restores chapterIndex from column 9; with
	 * a chapterName the row is matched by path and chapter, otherwise by path alone.
	 */
	private void openTextAtChapter(String path, String chapterName) {
		Cursor cursor = null;
		Intent intent = new Intent(activity, TextViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", "filebrowser");
		bundle.putString("absolutePath", path);

		try {
			favoriteStore.openDatabase();
			if (chapterName != null) {
				bundle.putString("chapterName", chapterName);
				try {
					cursor = favoriteStore.queryChapterHistory(path,
							chapterName);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						bundle.putLong("location",
								cursor.getLong(2));
						bundle.putInt(
								"sectOffset",
								cursor.getInt(3));
						bundle.putInt(
								"actualOffset",
								cursor.getInt(15));
						bundle.putInt("chapterIndex",
								cursor.getInt(9));
					}
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					favoriteStore.closeCursor(cursor);
				}
			} else {
				try {
					cursor = favoriteStore.queryHistoryByPath(path);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						bundle.putLong("location",
								cursor.getLong(2));
						bundle.putInt(
								"sectOffset",
								cursor.getInt(3));
						bundle.putInt(
								"actualOffset",
								cursor.getInt(15));
						bundle.putInt("chapterIndex",
								cursor.getInt(9));
					}
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					favoriteStore.closeCursor(cursor);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			favoriteStore.close();
		}
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * Looks up history like openTextAtChapter, then starts the viewer only if the chosen chapter
	 * is already extracted; otherwise it shows the parse-failure toast.
	 */
	private void openEpubChapter(String path, String chapterName) {
		Intent intent = new Intent(activity, TextViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", "filebrowser");
		bundle.putString("absolutePath", path);

		try {
			favoriteStore.openDatabase();
			if (chapterName != null) {
				bundle.putString("chapterName", chapterName);
				Cursor cursor = null;
				try {
					cursor = favoriteStore.queryChapterHistory(path, chapterName);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						bundle.putLong("location",
								cursor.getLong(2));
						bundle.putInt(
								"sectOffset",
								cursor.getInt(3));
						bundle.putInt(
								"actualOffset",
								cursor.getInt(15));
						bundle.putInt("chapterIndex",
								cursor.getInt(9));
					}
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					favoriteStore.closeCursor(cursor);
				}
			} else {
				Cursor cursor = null;
				try {
					cursor = favoriteStore.queryHistoryByPath(path);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						bundle.putLong("location",
								cursor.getLong(2));
						bundle.putInt(
								"sectOffset",
								cursor.getInt(3));
						bundle.putInt(
								"actualOffset",
								cursor.getInt(15));
						bundle.putInt("chapterIndex",
								cursor.getInt(9));
					}
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					favoriteStore.closeCursor(cursor);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			favoriteStore.close();
		}
		// 如果当前文件章节已经缓存，则直接打开
		// 否则提出提示
		int chapterIndex = bundle.getInt(
				"chapterIndex", 0);
		if (isEpubChapterCached(path, chapterIndex)) {
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
		else {
			Toast.makeText(activity, R.string.epub_parser_fail,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * True only when the EPUB opens, the chapter at chapterIndex exists, and its file exists under
	 * temp/ at the book key followed by the chapter href; any exception yields false.
	 */
	private boolean isEpubChapterCached(String absolutePath, int chapterIndex) {
		try {
			boolean showWait = false;
			final String cachePath = EpubBook2.findCachePath(absolutePath);
			// The wait indicator appears only when the cache path is null or not on disk and the
			// activity is a BaseActivity; the finally block hides it even when open or getChapter
			// throws.
			if ((cachePath == null || !new File(cachePath).exists())
					&& activity instanceof BaseActivity) {
				((BaseActivity)activity).showWaiting(false, 0);
				showWait = true;
			}

			final EpubBook2 book;
			EpubChapter chapter;
			try {
				book = EpubBook2.open(absolutePath);
				chapter = book.getChapter(chapterIndex);
			} finally {
				if (showWait) {
					((BaseActivity)activity).hideWaiting();
				}
			}
			
			if (chapter == null) {
				return false;
			} else {
				String filePath = PathUtil.resolvePath("temp/"
						+ book.getBookKey() + chapter.getHref());
				File file = new File(filePath);
				return file.exists();
			}
		} catch (Exception e) {

		}
		return false;

	}

	/**
	 * Returns the absolute paths of files in the same folder that match the resource's suffixes,
	 * sorted by the shelf's saved sort mode; the result is never null and is empty when nothing
	 * matches.
	 */
	public ArrayList<String> listSiblingFiles(File file, final int arrayRes) {

		File parent = file.getParentFile();
		File[] siblings = parent.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {

				return matchesSuffixArray(file.getName(), arrayRes);
			}
		});
		ArrayList<String> resultList = null;
		if (siblings != null && siblings.length > 0) {
			int size = siblings.length;
			resultList = new ArrayList<String>(size);
			SortableComparator<Object> handler = null;
			try {
				int mode = ShelfPreferences
						.getShelfSort(ApplicationInit.appContext);
				handler = obtainHandler(parent.getAbsolutePath(), mode);
				// A sort failure is logged and the list keeps the listFiles order; the shared
				// handler is reset afterwards in every case.
				Arrays.sort(siblings, handler);
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				if (handler != null) {
					handler.reset();
				}
			}

			for (int i = 0; i < siblings.length; i++) {
				resultList.add(siblings[i].getAbsolutePath());
			}
		} else {
			resultList = new ArrayList<String>(0);
		}
		return resultList;
	}

	/**
	 * Only the name is lower-cased, so suffixes in the array must already be lower case to match;
	 * a null name gives false.
	 */
	public static boolean matchesSuffixArray(String name, int arrayRes) {

		if (name != null) {
			String[] suffices = ApplicationInit.appContext.getResources()
					.getStringArray(arrayRes);
			for (String suffix : suffices) {
				if (name.toLowerCase(Locale.getDefault()).endsWith(suffix)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isEpub(String name) {

		return name.toLowerCase(Locale.getDefault()).endsWith(".epub");
	}

	public static boolean isChm(String name) {

		return name.toLowerCase(Locale.getDefault()).endsWith(".chm");
	}

	private FileFilter[] fileFilters;

	/**
	 * Resolves a CRO book to its readUrl and hands it to the action dispatcher. On a cache miss,
	 * BookInfo.xml is unzipped with GBK encoding into one shared temp path, parsed, and its
	 * readUrl cached. Any failure shows the CRO error toast and returns without dispatching.
	 */
	public void openBook(String filePath) {
		String readUrl = readUrlCache.get(filePath);
		if (TextUtils.isEmpty(readUrl)) {
			String destFilePath = PathUtil.resolvePath("/temp/BookInfo.xml");
			String xmlFileName = "BookInfo.xml";
			File xmlFile = new File(destFilePath);
			if (!xmlFile.exists()) {
				xmlFile.getParentFile().mkdirs();
			}
			boolean result = ZipJNIInterface.UnZip(filePath, xmlFileName,
					destFilePath, "GBK");
			if (result) {
				try {
					Document doc = XmlUtils2.parseFile(xmlFile);
					if (doc != null) {
						readUrl = XmlUtils2.findText(doc.getDocumentElement(),
								"readUrl");
						if (TextUtils.isEmpty(readUrl)) {
							ToastUtil.showFormatted(R.string.ndl_error, "cro"
									.toUpperCase(Locale.getDefault()));
							xmlFile.delete();
							return;
						} else {
							readUrlCache.put(filePath, readUrl);
						}
					} else {
						ToastUtil.showFormatted(R.string.ndl_error, "cro"
								.toUpperCase(Locale.getDefault()));
						xmlFile.delete();
						return;
					}
				} catch (Throwable t) {
					Logger.error(t);
					ToastUtil.showFormatted(R.string.ndl_error, "cro"
							.toUpperCase(Locale.getDefault()));
					xmlFile.delete();
					return;
				}
			} else {
				ToastUtil.showFormatted(R.string.ndl_error, "cro"
						.toUpperCase(Locale.getDefault()));
				return;
			}
		}
		Logger.error("open book begin 3");
		ActionDispatcher dispatcher = ActionDispatcher
				.create(activity);
		dispatcher.dispatch(readUrl, false);
	}
}
