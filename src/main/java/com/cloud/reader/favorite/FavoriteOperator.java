/*
 * Opens bookmarks, confirms their deletion, loads them and sorts them for the favorites screens,
 * working through the host activity inherited from FavoriteBaseFragment. showActionDialog drives
 * the user flow: its menu either opens a bookmark or re-enters itself to ask for confirmation
 * before deleteItem or deleteAll. Opening goes through openChapter, which either hands the
 * bookmark back to a calling text-chapter screen as an activity result or routes it by chapter URL
 * or file extension to a viewer through openByFileType. The static loadBookmarks and
 * queryBookmarks read BookmarkDb rows into Bookmark objects, reading each cursor from its last row
 * to its first, and sortBookmarks reorders a list by last read time.
 */
package com.cloud.reader.favorite;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.cloud.reader.book.BookLoader;
import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.list.ChapterItem;
import com.cloud.reader.browser.sort.PinyinNameComparator;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.CompressFileLauncher;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.novelzone.ChapterReader;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FavoriteOperator extends FavoriteBaseFragment {


	/**
	 * 打开书签
	 *
	 * @param bookmark 书签对象
	 */
	public void open(Bookmark bookmark) {

	}


	/**
	 * 删除该书签
	 *
	 * @param bookmark 书签对象
	 */
	public void deleteItem(Bookmark bookmark) {

	}

	/**
	 * 删除全部书签
	 *
	 * @param bookmark 书签对象
	 */
	public void deleteAll(Bookmark bookmark) {
	}



	/**
	 * 根据state弹出对应的对话框
	 *
	 * @param state    状态
	 * @param bookmark 书签对象
	 */
	protected final void showActionDialog(int state, final Bookmark bookmark) {
		// State 0 asks to delete this bookmark, state 1 asks to delete all, and state 2 shows an
		// operation menu. A null bookmark or any other state shows nothing.
		if (bookmark == null) {
			return;
		}
		CommonDialog.AlertDialogBuilder builder = null;
		switch (state) {
			case 0:
				builder = new CommonDialog.AlertDialogBuilder(activity);
				builder.setTitle(R.string.bookMark_message_isDelTheBookMark);
				builder.setPositiveButton(R.string.common_btn_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteItem(bookmark);
							}
						});

				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
				break;
			case 1:
				builder = new CommonDialog.AlertDialogBuilder(activity);
				builder.setTitle(R.string.bookMark_message_isDelAllBookMark);
				builder.setPositiveButton(R.string.common_btn_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteAll(bookmark);
							}
						});

				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
				break;
			case 2:
				builder = new CommonDialog.AlertDialogBuilder(activity);
				builder.setTitle(R.string.fileoperationtitle);
				// Menu rows map by position: 0 opens, while 1 and 2 re-enter this method with
				// state 0 or 1, so every deletion still passes through a confirmation dialog.
				builder.setItems(R.array.history_operation_2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
							case 0:
								open(bookmark);
								break;
							case 1:
								showActionDialog(0, bookmark);
								break;
							case 2:
								showActionDialog(1, bookmark);
								break;
							default:
								break;
						}
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			default:
				break;
		}
	}

	/**
	 * 打开章节（文本打开）
	 *
	 * @param bookmark 书签对象
	 */
	protected final void openChapter(Bookmark bookmark) {
		if (bookmark == null) {
			return;
		}
		// The cast requires the host activity to be a BaseActivity. When it is a text-chapter
		// screen, the bookmark goes back as result code 45 with the reading-position extras and
		// the screen finishes, so the caller resumes at that spot instead of a new viewer being
		// started.
		if (((BaseActivity) activity).getActivityType().equals(BaseActivity.ActivityType.text_chapter)) {
			String bookid = bookmark.getBookID();
			//将要打开的书添加的书架中
			if (!TextUtils.isEmpty(bookid)) {
				// Same shelf bookkeeping as openByFileType: a bookmark with an online book ID is
				// added to the shelf, otherwise the path's shelf state is reset.
				BookShelf.addBookItem(bookmark.getBookName(), bookid);
			} else {
				BookShelf.resetState(bookmark.getBookName());
			}
			Intent intent = new Intent(activity, TextViewerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("absolutePath", bookmark.getBookName());
			bundle.putString("chapterName", bookmark.getChapterName());
			bundle.putLong("location", bookmark.getMarkExcursion());
			bundle.putInt("sectOffset", bookmark.getSectOffset());
			bundle.putInt("actualOffset", bookmark.getOffset());
			bundle.putString("from", "FileBrowser");
			intent.putExtras(bundle);
			activity.setResult(45, intent);
			activity.finish();
		} else {

			if (activity instanceof ROChapterActivity) {

			} else {
				// Any text-view activity already on the stack is finished before opening, so an
				// older viewer is not left beneath the new one. ROChapterActivity hosts skip this
				// search.
				BaseActivity textViewer = ActivityStack.getInstance().findMatching(
						new ActivityStack.ActivityPredicate() {

							@Override
							public boolean matches(BaseActivity activity) {
								return activity != null && activity.getActivityType() == BaseActivity.ActivityType.text_view;
							}
						});
				if (textViewer != null) {
					textViewer.finish();
				}
			}
			// The host finishes after openByFileType returns, including when that method only
			// shows a toast or starts nothing.
			openByFileType(bookmark);
			if (activity != null) {
				activity.finish();
			}

		}
	}

	/**
	 * 按文件类型打开
	 *
	 * @param bookmark 书签对象
	 */
	private void openByFileType(Bookmark bookmark) {
		if (bookmark == null) {
			return;
		}

		// Shelf bookkeeping happens before any check, so a bookmark with an online book ID is
		// added to the shelf even if its file later turns out to be missing.
		String bookid = bookmark.getBookID();
		//将要打开的书添加的书架中
		if (!TextUtils.isEmpty(bookid)) {
			BookShelf.addBookItem(bookmark.getBookName(), bookid);
		} else {
			BookShelf.resetState(bookmark.getBookName());
		}
		//对于<在线阅读>的处理，根据URL打开
		if (bookmark.getChapterURL() != null && !bookmark.getChapterURL().equals("")) {
			ActionDispatcher dispatcher = ActionDispatcher.create(activity);
			dispatcher.dispatchBookMark(bookmark);
			return;
		}
		String mFileName = bookmark.getBookName();


		File file = new File(mFileName);
		if (!file.exists()) {
			// 文件不存在
			ToastUtil.showResShort(R.string.common_message_fileNotExist);
			return;
		}
		Bundle bundle = new Bundle();

		// The extension runs from the last dot: /sdcard/book.TXT gives .TXT and then .txt. A name
		// with no dot keeps the whole path (index -1 clamps to 0), which matches no branch, so
		// nothing opens.
		String name = mFileName
				.substring(Math.max(0, mFileName.lastIndexOf('.')));

		String nameToLowerCase = name.toLowerCase(Locale.getDefault());
		// Every viewer started here is TextViewerActivity. RAR goes through CompressFileLauncher
		// instead, and an unrecognized extension starts nothing.
		if (nameToLowerCase.equals(".txt")) {
			Intent intent = new Intent(activity, TextViewerActivity.class);
			bundle.putString("absolutePath", bookmark.getBookName());
			bundle.putLong("location", bookmark.getMarkExcursion());
			bundle.putInt("sectOffset", bookmark.getSectOffset());
			bundle.putInt("actualOffset", bookmark.getOffset());
			intent.putExtras(bundle);
			// ChapterReader's shared instance is cleared before the viewer starts, and only on
			// this plain-text path.
			ChapterReader.clearInstance();
			activity.startActivity(intent);
		} else if (nameToLowerCase.equals(".zip")) { // 压缩文件支持操作
			CompressFile compressFile = CompressFileFactory
					.createCompressFile(mFileName);
			ArrayList<ChapterItem> compressEntries = new ArrayList<ChapterItem>();
			ArrayList<String> filePathList = new ArrayList<String>();
			ArrayList<String> compressEntryIdList = new ArrayList<String>();
			// Both lists come from the archive. If either is null, no viewer starts and opening
			// the bookmark does nothing.
			ArrayList<String> extractedFileName = compressFile.getFileNames();
			ArrayList<String> extractedEntryName = compressFile
					.getEntryNames();
			if (extractedFileName != null && extractedEntryName != null) {
				// extractedFileName is sorted in place and passed on as fileList; it does not feed
				// the chapter list built below.
				Collections.sort(extractedFileName,
						new PinyinNameComparator(activity));
				// Only entries with a text or HTML suffix become chapters, and each keeps its
				// original entry index through setSelection.
				for (int i = 0, size = extractedEntryName.size(); i < size; i++) {
					String filePath = extractedEntryName.get(i);

					String fileName = filePath;
					if (AppUtils
							.endsWithAnySuffix(fileName, R.array.fileEndingText)
							|| AppUtils
							.endsWithAnySuffix(fileName, R.array.fileEndingHTML)) {
						ChapterItem chapterItem = new ChapterItem(
								fileName, filePath);
						chapterItem.setSelection(i);
						compressEntries.add(chapterItem);
					}
				}

				Collections.sort(compressEntries,
						new PinyinNameComparator(activity));
				// filePosition is the sorted position of the entry whose original index equals the
				// bookmark's chapter index, or -1 if none matches. Example: entries b.txt,
				// img.jpg, a.txt give chapters b.txt (0) and a.txt (2). If the comparator puts
				// a.txt first, filePathList is a.txt, b.txt, compressEntryIdList is 2, 0, and
				// chapter index 2 gives filePosition 0.
				int filePosition = -1;
				for (int i = 0; i < compressEntries.size(); i++) {
					filePathList.add(compressEntries.get(i).getName());
					int selection = compressEntries.get(i).getSelection();
					compressEntryIdList.add(Integer.toString(selection));
					if (selection == bookmark.getChapterIndex()) {
						filePosition = i;
					}
				}

				Intent intent = new Intent(activity, TextViewerActivity.class);
				bundle.putString("chapterName", bookmark.getChapterName());
				bundle.putString("absolutePath", bookmark.getBookName());
				bundle.putLong("location", bookmark.getMarkExcursion());
				bundle.putInt("sectOffset", bookmark.getSectOffset());
				bundle.putInt("actualOffset", bookmark.getOffset());
				bundle.putInt("chapterIndex", bookmark.getChapterIndex());
				// These extras tie the viewer to the archive: the sorted chapter names, their
				// original entry indexes as strings, the sorted file names and the archive path.
				bundle.putString("from", "RARBrowser");
				bundle.putStringArrayList("filePathList", filePathList);
				bundle.putStringArrayList("fileList", extractedFileName);
				bundle.putStringArrayList("compressEntryIdList",
						compressEntryIdList);
				bundle.putInt("filePosition", filePosition);
				bundle.putString("compressFileAbsolutePath", mFileName);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		} else if (nameToLowerCase.equals(".rar")) {
			// RAR archives are handed to CompressFileLauncher with a callback that does nothing on
			// completion.
			CompressFileLauncher.launchFromHistory(activity, bookmark, new CompressFileLauncher.OpenCallback() {

				@Override
				public void onComplete() {
				}
			});

		} else if ((nameToLowerCase.equals(".html") || nameToLowerCase
				.equals(".htm"))) {
			Intent intent = new Intent(activity, TextViewerActivity.class);
			bundle.putString("absolutePath", bookmark.getBookName());
			bundle.putLong("location", bookmark.getMarkExcursion());
			bundle.putInt("sectOffset", bookmark.getSectOffset());
			bundle.putInt("actualOffset", bookmark.getOffset());
			bundle.putInt("chapterIndex", bookmark.getChapterIndex());
			intent.putExtras(bundle);
			activity.startActivity(intent);
		} else if (nameToLowerCase.equals(".chm")) {
			Intent intent = new Intent(activity, TextViewerActivity.class);
			bundle.putString("absolutePath", bookmark.getBookName());
			bundle.putLong("location", bookmark.getMarkExcursion());
			bundle.putInt("sectOffset", bookmark.getSectOffset());
			bundle.putInt("actualOffset", bookmark.getOffset());
			bundle.putInt("chapterIndex", bookmark.getChapterIndex());
			intent.putExtras(bundle);
			activity.startActivity(intent);
		} else if (nameToLowerCase.endsWith(".umd")) {
			BookLoader bookLoader = new BookLoader(bookmark.getBookName());
			int loadBookResult = bookLoader.load();
			// Only load result 1 starts the viewer; any other result returns without a message.
			switch (loadBookResult) {
				case 1:
					Intent intent = new Intent(activity, TextViewerActivity.class);
					bundle.putString("chapterName", bookmark.getChapterName());
					bundle.putString("absolutePath", bookmark.getBookName());
					bundle.putLong("location", bookmark.getMarkExcursion());
					bundle.putInt("sectOffset", bookmark.getSectOffset());
					bundle.putInt("actualOffset", bookmark.getOffset());
					intent.putExtras(bundle);
					activity.startActivity(intent);
					break;
				default:
					break;
			}
		} else if (nameToLowerCase.endsWith(".epub")) {
			Intent intent = new Intent(activity, TextViewerActivity.class);
			bundle.putString("absolutePath", bookmark.getBookName());
			bundle.putLong("location", bookmark.getMarkExcursion());
			bundle.putInt("sectOffset", bookmark.getSectOffset());
			bundle.putInt("actualOffset", bookmark.getOffset());
			bundle.putInt("chapterIndex", bookmark.getChapterIndex());
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}

	}

	/**
	 *
	 * 加载书签
	 *
	 */
	public static ArrayList<Bookmark> loadBookmarks(String filePath, String bookId) {
		// Local rows queried by filePath come first, then online rows queried by bookId are
		// appended. Each cursor is read from its last row back to its first, so local rows r1, r2,
		// r3 and online row o1 give r3, r2, r1, o1. The result is null when neither query has
		// rows, and an exception is logged and returns whatever was collected so far.
		Cursor cursor = null;
		BookmarkDb bookmarkDB = null;
		ArrayList<Bookmark> result = null;
		try {
			bookmarkDB = new BookmarkDb();
			bookmarkDB.openDatabase();
			cursor = bookmarkDB.queryLocalBookmarks(filePath);
			if (cursor != null && cursor.getCount() > 0) {
				int count = cursor.getCount();
				cursor.moveToLast();
				int index = 0;
				if (index == 0) {
					result = new ArrayList<Bookmark>();
				} else {
					result = null;
				}
				for (; index < count; index++) {
					Bookmark bookmark = new Bookmark();
					// Column indexes of t_Users: 0 path, 1 content, 2 mark excursion, 3 section
					// offset, 4 timestamp, 6 percent, 7 chapter name, 8 chapter index, 10 book id,
					// 11 add time, 12 chapter URL, 13 offset, 14 type. A path that does not decode
					// is kept raw.
					String path = cursor.getString(0);
					String decodePath = PathUtil.decodePath(path);
					bookmark.setBookName(decodePath != null ? decodePath : cursor.getString(0));
					bookmark.setLastReadTime(cursor.getString(11));
					bookmark.setType(cursor.getInt(14));
					bookmark.setTime(cursor.getLong(4));
					bookmark.setPercentum(cursor.getInt(6));
					bookmark.setMarkExcursion(cursor.getLong(2));
					bookmark.setChapterName(cursor.getString(7));
					bookmark.setSectOffset(cursor.getInt(3));
					bookmark.setSummary(cursor.getString(1));
					bookmark.setChapterIndex(cursor.getInt(8));
					// 原文URL
					bookmark.setChapterURL(cursor.getString(12));
					// 在线书籍ID
					bookmark.setBookID(cursor.getString(10));
					bookmark.setOffset(cursor.getInt(13));
					cursor.moveToPrevious();
					result.add(bookmark);
				}
			}
			// The local cursor is closed here because the variable is reused for the online query,
			// and finally only closes the cursor it holds last.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			cursor = bookmarkDB.queryOnlineBookmarks(bookId);
			if (cursor != null && cursor.getCount() > 0) {
				int i = 0;
				int count = cursor.getCount();
				cursor.moveToLast();
				// Created here when no local rows existed, so online-only results are still
				// returned.
				if (result == null) {
					result = new ArrayList<Bookmark>();
				}
				for (; i < count; i++) {
					Bookmark bookmark = new Bookmark();
					String path = cursor.getString(0);
					String decodePath = PathUtil.decodePath(path);
					bookmark.setBookName(decodePath != null ? decodePath : cursor.getString(0));
					bookmark.setLastReadTime(cursor.getString(11));
					bookmark.setType(cursor.getInt(14));
					bookmark.setTime(cursor.getLong(4));
					bookmark.setPercentum(cursor.getInt(6));
					bookmark.setMarkExcursion(cursor.getLong(2));
					bookmark.setChapterName(cursor.getString(7));
					bookmark.setSectOffset(cursor.getInt(3));
					bookmark.setSummary(cursor.getString(1));
					bookmark.setChapterIndex(cursor.getInt(8));
					// 原文URL
					bookmark.setChapterURL(cursor.getString(12));
					// 在线书籍ID
					bookmark.setBookID(cursor.getString(10));
					bookmark.setOffset(cursor.getInt(13));
					result.add(bookmark);
					cursor.moveToPrevious();
				}
			}

		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// Checked with isOpen so that a database which never opened is not closed.
			if (bookmarkDB != null && bookmarkDB.isOpen()) {
				bookmarkDB.closeDatabase();
			}
		}
		return result;
	}


	/**
	 * 根据filePath、bookId和chapterId查询书签列表
	 */
	public static ArrayList<Bookmark> queryBookmarks(String filePath, String bookId, String chapterId, int type, String originUrl) {
		// One query filters by filePath, bookId and chapterId together. Rows are read last to
		// first as in loadBookmarks, and null comes back when there are no rows or the query
		// throws.
		Cursor cursor = null;
		ArrayList<Bookmark> result = null;
		BookmarkDb bookmarkDB = null;
		try {
			bookmarkDB = new BookmarkDb();
			bookmarkDB.openDatabase();
			cursor = bookmarkDB.queryBookmarks(filePath, bookId, chapterId);
			if (cursor != null) {
				// 处理本地书签相关
				if (cursor != null && cursor.getCount() > 0) {
					int count = cursor.getCount();
					cursor.moveToLast();
					int i = 0;
					if (i == 0) {
						result = new ArrayList<Bookmark>();
					} else {
						result = null;
					}
					for (; i < count; i++) {
						Bookmark bookmark = new Bookmark();
						String path = cursor.getString(0);
						String decodePath = PathUtil.decodePath(path);
						bookmark.setBookName(decodePath != null ? decodePath : cursor.getString(0));
						bookmark.setLastReadTime(cursor.getString(11));
						bookmark.setType(cursor.getInt(14));
						bookmark.setTime(cursor.getLong(4));
						bookmark.setPercentum(cursor.getInt(6));
						bookmark.setMarkExcursion(cursor.getLong(2));
						bookmark.setChapterName(cursor.getString(7));
						bookmark.setSectOffset(cursor.getInt(3));
						bookmark.setSummary(cursor.getString(1));
						bookmark.setChapterIndex(cursor.getInt(8));
						// 原文URL
						bookmark.setChapterURL(cursor.getString(12));
						// 在线书籍ID
						bookmark.setBookID(cursor.getString(10));
						bookmark.setOffset(cursor.getInt(13));
						result.add(bookmark);
						cursor.moveToPrevious();
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (bookmarkDB != null && bookmarkDB.isOpen()) {
				bookmarkDB.closeDatabase();
			}
		}
		return result;
	}





	/**
	 * 设置排序
	 *
	 * @param list 带排序的集合
	 */
	protected final void sortBookmarks(ArrayList<Bookmark> list) {
		// Sorts in place by last read time, latest first, with null times placed after all
		// non-null ones. A null or empty list is left alone.
		if (list == null || list.isEmpty()) {
			return;
		}
		Comparator<Bookmark> addItemTimeComparator = new Comparator<Bookmark>() {

			@Override
			public int compare(Bookmark bookmark1, Bookmark bookmark2) {
				String addTime1 = bookmark1.getLastReadTime();
				String addTime2 = bookmark2.getLastReadTime();
				int result = 0;
				if (addTime1 == null && addTime2 != null) {
					return 1;
				} else if (addTime1 != null && addTime2 == null) {
					return -1;
				} else if (addTime1 == null && addTime2 == null) {
					return 0;
				} else {
					// Slashes become dashes so that both styles parse with the yyyy-MM-dd HH:mm:ss
					// pattern.
					addTime1 = addTime1.replace('/', '-');
					addTime2 = addTime2.replace('/', '-');

					String simpleDateFormat = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat dateFormat = new SimpleDateFormat(simpleDateFormat, Locale.getDefault());
					Calendar calendar1 = Calendar.getInstance();
					Calendar calendar2 = Calendar.getInstance();
					// calendar2 starts at calendar1's instant, so a value that fails to parse
					// stands for the same current time in either calendar. Two unparseable values
					// compare equal, and a single unparseable value is compared as the current
					// time.
					calendar2.setTimeInMillis(calendar1.getTimeInMillis());

					try {
						calendar1.setTime(dateFormat.parse(addTime1));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					try {
						calendar2.setTime(dateFormat.parse(addTime2));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// 如果时间较晚,放在列表的前面
					result = 0 - calendar1.compareTo(calendar2);
				}
				// Negating compareTo makes the later time sort first. For example, 10:00 against
				// 09:00 on the same day gives compareTo 1, so the result is -1.
				return result;
			}
		};
		if (list != null)
			Collections.sort(list, addItemTimeComparator);
	}
}
