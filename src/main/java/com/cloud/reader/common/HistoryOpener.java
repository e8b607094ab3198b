/*
 * Reopens a book from the reading history. `open` reads up to three rows from the history database
 * into `historyList`, takes the first one as `currentItem` and passes it to `openItem`. `openItem`
 * records the book on the shelf, then chooses a viewer from the chapter URL or the file suffix and
 * starts it with the saved reading position. The waiting indicator is shown before loading and
 * hidden either when no history exists or at the start of `openItem`. `historyDb` is opened and
 * closed around each use, so no connection stays open between calls.
 */
package com.cloud.reader.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;
import com.cloud.base.util.file.FileCheckResult;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.download.DownloadBookInfo;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.umd.UMDContents;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.browser.list.ChapterItem;
import com.cloud.reader.browser.sort.PinyinComparator;
import com.cloud.reader.browser.sort.PinyinNameComparator;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.CompressFileLauncher;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.ndaction.BaseNdAction.ActionRequest;
import com.cloud.reader.zone.novelzone.ChapterReader;
import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * 
 * 阅读历史打开
 *
 */
public class HistoryOpener {
	
	/**
	 * Host used for the waiting dialog, resources and starting viewers; the `BaseActivity` calls
	 * are skipped for other activity types.
	 */
	private Activity activity = null;
	/**
	 * Filled by `loadHistory`; only index 0 is ever opened.
	 */
	private ArrayList<ReadHistory> historyList = null;
	private HistoryDatabase historyDb = new HistoryDatabase();
	/**
	 * Set by `open` before `openItem` runs; `openItem` reads it without a null check, so the call
	 * order matters.
	 */
	private ReadHistory currentItem = null;

	public HistoryOpener(Activity activity, Bundle bundle) {
		this.activity = activity;
	}

	/**
	 * The waiting indicator shown here is hidden on both paths: by the else branch below, or by
	 * `openItem` on entry.
	 */
	public void open() {
		if (activity != null && activity instanceof BaseActivity) {
			((BaseActivity) activity).showWaiting(false,1,true);
		}
		loadHistory();
		if (historyList != null && (!historyList.isEmpty())) {
			currentItem = historyList.get(0);
			openItem();
		}else{
	        ToastUtil.showResShort(R.string.no_history_label);
	        if (activity != null && activity instanceof BaseActivity) {
	        	((BaseActivity) activity).hideWaiting();
	        }
		}
	}
	/**
	 * load阅读历史
	 */
	private void loadHistory() {
		// A fresh list on each call, so a failure inside the try still leaves `open` a non-null
		// (possibly partial) list.
		historyList = new ArrayList<ReadHistory>();
		Cursor cursor = null;
		try {
			if (historyDb.openDatabase()) {
				cursor = historyDb.queryHistory(false);
				// At most three rows are read. For example, with 5 rows the loop reads positions
				// 4, 3 and 2, walking backward from the last row. With 0 rows the loop never runs
				// and `open` shows the no-history toast.
				int count = cursor.getCount();
				if(count > 3){
					count = 3;
				}
				cursor.moveToLast();
				for (int i = 0; i < count; i++) {
					ReadHistory history = new ReadHistory();
					String bookName = cursor.getString(0);
					// The stored name is checked on disk. An existing file's found path wins;
					// otherwise the fallback path is used. If both are null, the stored name is
					// kept unchanged.
					FileCheckResult fileCheckResult = PathUtil.checkFile(
							bookName, 0L);
					String checkedPath;
					if (fileCheckResult.isExists()) {
						checkedPath = fileCheckResult.getFoundPath();
					} else {
						checkedPath = fileCheckResult.getFallbackPath();
					}
					if (checkedPath != null) {
						bookName = checkedPath;
					}
					
					history.setBookName(bookName);
					// The column indexes here are positional and must match the column order
					// returned by `queryHistory`.
					history.setPercentum(cursor
							.getInt(7));
					history.setTime(cursor
							.getLong(5));
					
					history.setMarkExcursion(cursor
							.getLong(2));
					history.setSummary(cursor
							.getString(1));
					
					
					history.setSectOffset(cursor.getInt(3));
					history.setChapterName(cursor.getString(8));
					history.setChapterIndex(cursor.getInt(9));
					history.setChapterURL(cursor.getString(14));
					history.setOffset(cursor.getInt(15));
					
					historyList.add(history);
					cursor.moveToPrevious();
				}
			}
		} catch (Exception e) {
			// Any failure is only logged; rows already added stay in the list and are still
			// opened.
			Logger.error(e);
		} finally {
			// The cursor and database are closed even when `openDatabase` returned false or the
			// query threw.
			if(historyDb !=null){
				historyDb.closeCursor(cursor);
				historyDb.close();
			}	
		}
		
	}

	/**
	 * 打开
	 */
	private void openItem() {
		// Hidden before any branch runs, so early returns and error toasts below leave no
		// indicator showing.
		if (activity != null && activity instanceof BaseActivity) {
			((BaseActivity) activity).hideWaiting();
		}
		final String filePath = currentItem.getBookName();
		final String summary = currentItem.getSummary();
		DownloadBookInfo dbi = null;
		// Shelf bookkeeping uses the summary when present. Otherwise it uses the book id parsed
		// from the chapter URL's action request, and if there is no URL at all, the shelf state
		// for the path is reset.
		if(!TextUtils.isEmpty(summary)){
			BookShelf.addBookItem(filePath, summary);
		}else {// 没有summary时，从章节URL解析出bookId
			if (!TextUtils.isEmpty(currentItem.getChapterURL())) {
				ActionRequest request = ActionRequest.parse(currentItem.getChapterURL());
				if (request != null) {
					dbi = BookParamParser.parseBookParams(request.getUrl());
					if (dbi != null) {
						BookShelf.addBookItem(filePath, dbi.getBookId());
					}
				}
			}else{ // 重置书籍信息
				BookShelf.resetState(filePath);
			}
		}
		// A non-empty chapter URL always takes the dispatcher path; the file-existence and suffix
		// checks below apply only to local books without one.
		if (currentItem.getChapterURL() != null
				&& !currentItem.getChapterURL().equals("")) {
			ActionDispatcher.create(activity)
					.dispatchHistory(currentItem);

		} else if (!new File(filePath).exists()) {
			ToastUtil.showResShort(R.string.common_message_fileNotExist);
		} else if (filePath.toLowerCase(Locale.getDefault()).endsWith(".txt")) {
			Intent intent = new Intent(activity, TextViewerActivity.class);
			Bundle b = new Bundle();
			b.putString("absolutePath", currentItem.getBookName());
			b.putLong("location", currentItem.getMarkExcursion());
			b.putInt("sectOffset", currentItem.getSectOffset());
			b.putInt("actualOffset", currentItem.getOffset());
			
			// Cleared before the text viewer starts on a plain local file.
			ChapterReader.clearInstance();
	
			intent.putExtras(b);
			activity.startActivity(intent);
		} else if (filePath.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
			// For ZIP books, a navigation list of text and HTML entries is built so the viewer can
			// step between chapters inside the archive.
			CompressFile compressFile = CompressFileFactory
					.createCompressFile(currentItem.getBookName());
			ArrayList<ChapterItem> tempSortList = new ArrayList<ChapterItem>();
			ArrayList<String> entryFileList = new ArrayList<String>();
			ArrayList<String> compressEntryIdList = new ArrayList<String>();
			ArrayList<String> fileList = compressFile.getFileNames();
			ArrayList<String> compressEntryList = compressFile.getEntryNames();
			// Without names the archive cannot be listed, so nothing is opened; the waiting
			// indicator is already hidden.
			if (fileList == null || compressEntryList == null) {
				return;
			}
			Collections.sort(fileList, new PinyinNameComparator(activity));
			// 得到有效文件列表
			for (int i = 0; i < compressEntryList.size(); i++) {
				
				String fileName = compressEntryList.get(i);
				boolean isText = AppUtils.endsWithAnySuffix(fileName, R.array.fileEndingText);
				if (!isText) {
					isText = AppUtils.endsWithAnySuffix(fileName, R.array.fileEndingHTML);
				}

				if (isText) {
					// The selection keeps the entry's original index in `compressEntryList`, so it
					// survives the sort below.
					ChapterItem chapterItem = new ChapterItem(fileName,fileName);
					chapterItem.setSelection(i);
					tempSortList.add(chapterItem);
				}
			}
			Collections.sort(tempSortList,new PinyinNameComparator(activity));
			
			
			// 找打开文件的位置
			int filePosition = -1;
			// `entryFileList` and `compressEntryIdList` stay parallel in sorted order. For
			// example, entries [a.jpg, b.txt, c.htm] give items b.txt(1) and c.htm(2). If sorting
			// keeps that order and the saved chapter index is 2, `filePosition` becomes 1. If no
			// entry matches, it stays -1.
			for (int i = 0; i < tempSortList.size(); i++) {
				entryFileList.add(tempSortList.get(i).getName());
				int selection = tempSortList.get(i).getSelection();
				compressEntryIdList.add(Integer.toString(selection));
				if (selection == currentItem.getChapterIndex()) {
					filePosition = i;
				}
			}
			// An image chapter opens the image viewer; any other chapter goes to the text viewer
			// with the same sorted lists.
			boolean flag = StringUtils.endsWithAny(currentItem.getChapterName(), activity.getResources().getStringArray(R.array.fileEndingImage));
			if ((flag)) {
				ZipCompressFile zipFile = new ZipCompressFile(currentItem.getBookName());
				// A failed extraction is printed and reported, and the viewer is not started.
				try {
					zipFile.extractIndexedEntryToCache(currentItem.getChapterName(), currentItem.getChapterName(),currentItem.getChapterIndex());
				} catch (IOException ee) {
					ee.printStackTrace();
					ToastUtil.showResShort(R.string.unzip_fail);
					return;
				}
				// The viewer is given a path under /temp/ named after the chapter, as resolved by
				// `PathUtil`.
				String tempPath = PathUtil.resolvePath("/temp/" + currentItem.getChapterName());
				Intent intent = new Intent(activity, VipImage.class);
				Bundle b = new Bundle();
				b.putString("absolutePath", tempPath);
				b.putString("from", "RARBrowser");
				b.putBoolean("isFromHistory", true);
				b.putStringArrayList("filePathList", entryFileList);
				b.putStringArrayList("fileList", fileList);
				b.putStringArrayList("compressEntryIdList", compressEntryIdList);
				b.putInt("filePosition", filePosition);
				b.putString("compressFileAbsolutePath",filePath);
				intent.putExtras(b);
				activity.startActivity(intent);
				// Only this image branch of the ZIP case updates the read time, after the viewer
				// has been started.
				historyDb.openDatabase();
				historyDb.updateReadTime(currentItem.getBookName(), currentItem.getChapterName());
				historyDb.close();
			} else {
				Intent intent = new Intent(activity, TextViewerActivity.class);
				Bundle b = new Bundle();
				b.putString("chapterName", currentItem.getChapterName());
				b.putInt("chapterIndex", currentItem.getChapterIndex());
				b.putString("absolutePath", currentItem.getBookName());
				b.putLong("location", currentItem.getMarkExcursion());
				b.putInt("sectOffset", currentItem.getSectOffset());
				b.putInt("actualOffset", currentItem.getOffset());
				b.putString("from", "RARBrowser");
				b.putStringArrayList("filePathList", entryFileList);
				b.putStringArrayList("fileList", fileList);
				b.putStringArrayList("compressEntryIdList", compressEntryIdList);
				b.putInt("filePosition", filePosition);
				b.putString("compressFileAbsolutePath", currentItem.getBookName());
				intent.putExtras(b);
				activity.startActivity(intent);
			}
		} else {
			// RAR opening is left to the launcher. The read time is written only when its callback
			// reports completion.
			if (filePath.toLowerCase(Locale.getDefault()).endsWith(".rar")) {
				final String chapterName = currentItem.getChapterName();
				CompressFileLauncher.launchFromActivity(activity,
						currentItem.getBookName(), currentItem.getChapterName(),
						new CompressFileLauncher.OpenCallback() {
							@Override
							public void onComplete() {
								// A local database object is created in the callback rather than
								// reusing the field; `filePath` and `chapterName` are captured as
								// finals.
								HistoryDatabase historyDb = new HistoryDatabase();
								historyDb.openDatabase();
								historyDb.updateReadTime(filePath,
										chapterName);
								historyDb.close();
							}
						});
			} else if (AppUtils.endsWithAnySuffix(filePath,R.array.fileEndingUMD)) {
				Intent intent = new Intent(activity, UMDContents.class);
				intent.putExtra("absolutePath", currentItem.getBookName());
				intent.putExtra("from", "FileBrowser");
				activity.startActivity(intent);
			}
			// This chain is separate from the RAR/UMD checks above, so it is evaluated for those
			// paths too. It starts a viewer only when the path also matches one of the suffixes
			// below.
			if (filePath.toLowerCase(Locale.getDefault())
					.endsWith(".gif")) {
				Intent intent = new Intent(activity, VipImage.class);
				Bundle b = new Bundle();
				b.putString("absolutePath", currentItem.getBookName());
				b.putString("from", "directory");
				// Sibling files in the same folder that end with an image suffix become the
				// browsable list. The suffix test lowercases the file name before comparing.
				File[] movies = new File(currentItem.getBookName()).getParentFile()
						.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								if (pathname.getName() != null) {
									for (String endName : activity.getResources().getStringArray(R.array.fileEndingImage)) {
										if (pathname.getName().toLowerCase(
												Locale.getDefault())
												.endsWith(endName)) {
											return true;
										}
									}
									return false;
								}
								return false;
							}
						});
				// `listFiles` returns null when the parent cannot be listed; the list then holds
				// just the book itself.
				if (movies == null) {
					movies = new File[] { new File(currentItem.getBookName()) };
				}
				Arrays.sort(movies, new PinyinComparator());
				ArrayList<String> fileList = new ArrayList<String>();
				for (int i = 0; i < movies.length; i++) {
					fileList.add(movies[i].getAbsolutePath());
				}
				b.putStringArrayList("fileList", fileList);
				intent.putExtras(b);
				activity.startActivity(intent);
			} else if (AppUtils.endsWithAnySuffix(filePath.toLowerCase(Locale.getDefault()),R.array.fileEndingImage)) {
				Intent intent = new Intent(activity, VipImage.class);
				Bundle b = new Bundle();
				b.putString("absolutePath", currentItem.getBookName());
				b.putString("from", "directory");
				File[] movies = new File(currentItem.getBookName()).getParentFile()
						.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								if (pathname.getName() != null) {
									for (String endName : activity.getResources().getStringArray(R.array.fileEndingImage)) {
										if (pathname.getName().toLowerCase(
												Locale.getDefault())
												.endsWith(endName)) {
											return true;
										}
									}
									return false;
								}
								return false;
							}
						});
				if (movies == null) {
					movies = new File[] { new File(currentItem.getBookName()) };
				}
				Arrays.sort(movies, new PinyinComparator());
				ArrayList<String> fileList = new ArrayList<String>();
				for (int i = 0; i < movies.length; i++) {
					fileList.add(movies[i].getAbsolutePath());
				}
				b.putStringArrayList("fileList", fileList);
				intent.putExtras(b);
				activity.startActivity(intent);
			} else if (AppUtils.endsWithAnySuffix(filePath,R.array.fileEndingHTML)) {
				Intent intent = new Intent(activity, TextViewerActivity.class);
				Bundle b = new Bundle();
				b.putString("absolutePath", currentItem.getBookName());
				b.putLong("location", currentItem.getMarkExcursion());
				b.putInt("sectOffset", currentItem.getSectOffset());
				b.putInt("actualOffset", currentItem.getOffset());
				intent.putExtras(b);
				activity.startActivity(intent);
			} else if (filePath.toLowerCase(Locale.getDefault()).endsWith(".chm")) {
				Intent intent = new Intent(activity, TextViewerActivity.class);
				Bundle b = new Bundle();
				b.putString("absolutePath", currentItem.getBookName());
				b.putLong("location", currentItem.getMarkExcursion());
				b.putInt("sectOffset", currentItem.getSectOffset());
				b.putInt("actualOffset", currentItem.getOffset());
				b.putInt("chapterIndex",currentItem.getChapterIndex());
				intent.putExtras(b);
				activity.startActivity(intent);
			} else if (filePath.toLowerCase(Locale.getDefault()).endsWith(".epub")) {
				Intent intent = new Intent(activity, TextViewerActivity.class);
				Bundle b = new Bundle();
				b.putString("absolutePath", currentItem.getBookName());
				b.putLong("location", currentItem.getMarkExcursion());
				b.putInt("sectOffset", currentItem.getSectOffset());
				b.putInt("actualOffset", currentItem.getOffset());
				b.putInt("chapterIndex",currentItem.getChapterIndex());
				intent.putExtras(b);
				activity.startActivity(intent);
			}
		}
	}
}
