/*
 * Shows the reading history as a list and reopens a chosen entry in the viewer that fits it.
 * onCreate inflates the page, wires the list listeners and calls onBackPressed, which here reloads
 * rows from HistoryDatabase newest first and switches between the empty layout and the list.
 * onResume and both delete paths repeat that reload. A tap goes to openFavorite, which picks a
 * viewer from the file extension, the saved chapter name or, for entries with a chapter URL,
 * ActionDispatcher. A long press opens a menu leading to open, delete-one or delete-all
 * confirmations, and each database use opens its own HistoryDatabase and closes it in a finally
 * block.
 */
package com.cloud.reader.favorite;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookread.data.db.BookFileHelper;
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
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.favorite.noteadapter.HistoryAdapter;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.CompressFileLauncher;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.novelzone.ChapterReader;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class FavoriteFragment2 extends FavoriteBaseFragment {

	/**
	 * Root view inflated in onCreate and returned by getContentView; every other view field is
	 * looked up inside it.
	 */
	private View emptyView;

	private HistoryAdapter adapter;
	private View noneLayout;
	private ImageView emptyImage;
	private TextView emptyText;
	private TextView emptyDetail;
	private View hasLayout;
	private ListView listView;

	/**
	 * Maximum number of history rows to load, restored from the saved state key favorites_amount;
	 * 0, a negative value or any value above the row count means load all rows.
	 */
	private int favoritesAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emptyView = View.inflate(activity, R.layout.label_nddata, null);
		favoritesAmount = savedInstanceState == null ? 0: savedInstanceState.getInt("favorites_amount", 0);

		initExtras();
		// initViews must run before the first onBackPressed call so the list view exists when the
		// adapter is created and attached; onBackPressed skips attaching if listView is still
		// null, and later calls never attach it.
		initViews();

		// Performs the first load of history rows; in this class onBackPressed is the refresh
		// routine, not a way to leave the page.
		onBackPressed();
	}

	private void initExtras() {
	}

	private void initViews() {
		noneLayout = emptyView.findViewById(R.id.layout_none);
		// The empty layout starts visible and the list layout gone; updateContentVisibility swaps
		// them once the rows are known.
		noneLayout.setVisibility(View.VISIBLE);

		emptyImage = (ImageView) emptyView.findViewById(R.id.image);
		emptyImage.setImageResource(R.drawable.empty_ic_history);

		emptyText = (TextView) emptyView.findViewById(R.id.text);
		emptyText.setText(R.string.history_none);

		emptyDetail = (TextView) emptyView.findViewById(R.id.detail);
		emptyDetail.setVisibility(View.INVISIBLE);

		hasLayout = emptyView.findViewById(R.id.layout_has);
		hasLayout.setVisibility(View.GONE);
		listView = (ListView) emptyView.findViewById(R.id.listView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows are identified by the ReadHistory stored as the row view's tag rather than by
			// position; a row without such a tag is ignored.
			Object object = view.getTag();
			if (object != null && object instanceof ReadHistory) {
				ReadHistory history = (ReadHistory) object;
				openFavorite(history);
			}
		}

	};
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Object object = view.getTag();
			if (object != null && object instanceof ReadHistory) {
				ReadHistory history = (ReadHistory) object;
				// Type 2 opens the operation menu, from which open, delete-one and delete-all are
				// reached.
				showActionDialog(2, history);
			}
			// Returning true consumes the long press so the normal item click does not fire as
			// well.
			return true;
		}

	};

	/**
	 * Opens a history entry. An entry with a non-empty chapter URL goes to ActionDispatcher.
	 * Otherwise the saved path must exist, and then image files, followed by the lowercased
	 * extension (.txt, .zip, .rar, .html or .htm, .chm, .umd, .epub), select the activity. An
	 * extension matching none of these opens nothing and shows no message.
	 */
	private void openFavorite(final ReadHistory item) {
		// update bookShelf state
		String bookID = item.getBookID();
		// The bookshelf state is updated before the file check, so it changes even when the file
		// turns out to be missing.
		if (!TextUtils.isEmpty(bookID)) {
			BookShelf.addBookItem(item.getBookName(), bookID);
		} else {
			BookShelf.resetState(item.getBookName());
		}
		File book;
		if (item.getChapterURL() == null || item.getChapterURL().equals("")) {
			// For local entries the book name holds the full file path.
			book = new File(item.getBookName());
			if (!book.exists()) {
				ToastUtil.showResShort(R.string.common_message_fileNotExist);
				return;
			}
			String bookName = item.getBookName();
			// Takes the text from the last dot, lowercased: "/books/Novel.TXT" gives ".txt". A
			// name with no dot gives lastIndexOf -1, so Math.max yields 0 and the whole lowercased
			// path, which matches no branch below.
			String extension = bookName.substring(Math.max(0,bookName.lastIndexOf('.'))).toLowerCase(Locale.getDefault());
			if(AppUtils.endsWithAnySuffix(bookName, R.array.fileEndingImage)){ //单独的图片文件
				Intent intent = new Intent(activity,VipImage.class);
				Bundle bundle = new Bundle();
				bundle.putString("absolutePath",item.getBookName());
				bundle.putString("from", "directory");
				File mFile = new File(item.getBookName());
				File pFile  = mFile.getParentFile();
				// Keeps sibling files whose lowercased name ends with one of the image suffixes,
				// so the viewer receives every image in the same folder.
				FileFilter fileFilter = new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if (pathname.getName() != null) {
							String[] suffixes = activity.getResources().getStringArray(R.array.fileEndingImage);
							for (String suffix : suffixes) {
								if (pathname.getName().toLowerCase(Locale.getDefault()).endsWith(suffix)) {
									return true;
								}
							}
							return false;

						}
						return false;
					}
				};
				File[] files = pFile.listFiles(fileFilter);
				// listFiles returns null when the folder cannot be listed; the viewer then gets
				// just this one file.
				if (files == null) {
					files = new File[] { mFile };
				}
				// The order produced by PinyinComparator is the order of the fileList extra handed
				// to the viewer.
				Arrays.sort(files, new PinyinComparator());
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i = 0; i < files.length; i++) {
					arrayList.add(files[i].getAbsolutePath());
				}
				bundle.putStringArrayList("fileList", arrayList);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}else{

				Bundle bundle = new Bundle();
				if (extension.equals(".txt")) {
					Intent intent = new Intent(activity, TextViewerActivity.class);
					bundle.putString("absolutePath", item.getBookName());
					bundle.putLong("location", item.getMarkExcursion());
					bundle.putInt("sectOffset", item.getSectOffset());
					bundle.putInt("actualOffset", item.getOffset());
					intent.putExtras(bundle);
					ChapterReader.clearInstance();
					activity.startActivity(intent);
				} else if (extension.equals(".zip")) {
					// The zip is opened through the factory to list its entries; if either name
					// list is null the tap does nothing.
					CompressFile compressFile = CompressFileFactory.createCompressFile(bookName);
					ArrayList<ChapterItem> chapterItems= new ArrayList<ChapterItem>();
					ArrayList<String> filePathList = new ArrayList<String>();
					ArrayList<String> compressEntryIdList = new ArrayList<String>();
					ArrayList<String> fileList = compressFile.getFileNames();
					ArrayList<String> entryNames = compressFile.getEntryNames();
					if(fileList == null || entryNames == null){
						return;
					}
					Collections.sort(fileList,new PinyinNameComparator(activity));
					// Each text or HTML entry becomes a chapter whose selection is its index j in
					// entryNames, so the original index survives the sort that follows.
					for (int j = 0; j < entryNames.size(); j++) {
						String entryName = entryNames.get(j);
						boolean flag = false;
						if(AppUtils.endsWithAnySuffix(entryName,R.array.fileEndingText)){
							flag = true;
						}else if(AppUtils.endsWithAnySuffix(entryName,R.array.fileEndingHTML)){
							flag = true;
						}
						if(flag){
							ChapterItem chapterItem = new ChapterItem(entryName,entryName);
							chapterItem.setSelection(j);
							chapterItems.add(chapterItem);
						}
					}
					Collections.sort(chapterItems,new PinyinNameComparator(activity));
					// filePosition is the position, after sorting, of the chapter whose entry
					// index equals the saved chapter index, or -1 if none does. Example: entries
					// [a.jpg, b.txt, c.txt] give chapters with selections 1 and 2. If the sort
					// keeps b.txt first and the saved index is 2, filePosition is 1 and
					// compressEntryIdList is ["1", "2"].
					int filePosition = -1;
					for (int i = 0; i < chapterItems.size(); i++) {
						filePathList.add(chapterItems.get(i).getName());
						int selection  = chapterItems.get(i).getSelection();
						compressEntryIdList.add(Integer.toString(selection));
						if(selection == item.getChapterIndex()){
							filePosition = i;
						}
					}
					// A saved chapter that is an image is extracted and shown in the image viewer.
					// filePathList and compressEntryIdList stay parallel lists of the sorted text
					// and HTML chapters, so the image itself is not among them.
					if(endsWithAny(item.getChapterName(),activity.getResources().getStringArray(R.array.fileEndingImage))){ //图片文件
						ZipCompressFile zipCompressFile = new ZipCompressFile(item.getBookName());
						try {
							// If extraction throws, the method returns without opening anything or
							// touching the read time.
							zipCompressFile.extractIndexedEntryToCache(item.getChapterName(),item.getChapterName(), item.getChapterIndex());
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
						// The viewer is given the path resolved from /temp/ plus the chapter name,
						// the same name passed to extractIndexedEntryToCache above.
						String imagePath = PathUtil.resolvePath("/temp/" + item.getChapterName());
						Intent intent = new Intent(activity,VipImage.class);
						Bundle bundle1 = new Bundle();
						bundle1.putString("absolutePath", imagePath);
						bundle1.putInt("chapterIndex", item.getChapterIndex());
						bundle1.putString("chapterName", item.getChapterName());
						bundle1.putString("from", "RARBrowser");
						bundle1.putBoolean("isFromHistory", true);
						bundle1.putStringArrayList("filePathList", filePathList);
						bundle1.putStringArrayList("fileList", fileList);
						bundle1.putStringArrayList("compressEntryIdList", compressEntryIdList);
						bundle1.putInt("filePosition", filePosition);
						bundle1.putString("compressFileAbsolutePath", bookName);
						intent.putExtras(bundle1);
						activity.startActivity(intent);
						// The read time is updated after the viewer activity is started; a
						// database failure is only logged and does not undo the launch.
						HistoryDatabase historyDatabase = null;
						try {
							historyDatabase = new HistoryDatabase();
							historyDatabase.openDatabase();
							historyDatabase.updateReadTime(item.getBookName(), item.getChapterName());
						} catch (Exception e) {
							Logger.error(e);
						} finally {
							if (historyDatabase != null && historyDatabase.isOpen()) {
								historyDatabase.close();
							}
						}
						return;
					}
					// Text and HTML chapters open in TextViewerActivity with the same extras,
					// including the saved offsets and the chapter lists; a chapter name matching
					// neither suffix set opens nothing.
					if(endsWithAny(item.getChapterName(),activity.getResources().getStringArray(R.array.fileEndingText))){ //文本文件
						Intent intent = new Intent(activity, TextViewerActivity.class);
						bundle.putString("chapterName", item.getChapterName());
						bundle.putString("absolutePath", item.getBookName());
						bundle.putLong("location", item.getMarkExcursion());
						bundle.putInt("sectOffset", item.getSectOffset());
						bundle.putInt("actualOffset", item.getOffset());
						bundle.putInt("chapterIndex", item.getChapterIndex());
						bundle.putString("from", "RARBrowser");
						bundle.putStringArrayList("filePathList", filePathList);
						bundle.putStringArrayList("fileList", fileList);
						bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
						bundle.putInt("filePosition", filePosition);
						bundle.putString("compressFileAbsolutePath", bookName);
						intent.putExtras(bundle);
						activity.startActivity(intent);
					}else if(endsWithAny(item.getChapterName(),activity.getResources().getStringArray(R.array.fileEndingHTML))){

						Intent intent = new Intent(activity, TextViewerActivity.class);
						bundle.putString("chapterName", item.getChapterName());
						bundle.putString("absolutePath", item.getBookName());
						bundle.putLong("location", item.getMarkExcursion());
						bundle.putInt("sectOffset", item.getSectOffset());
						bundle.putInt("actualOffset", item.getOffset());
						bundle.putInt("chapterIndex", item.getChapterIndex());
						bundle.putString("from", "RARBrowser");
						bundle.putStringArrayList("filePathList", filePathList);
						bundle.putStringArrayList("fileList", fileList);
						bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
						bundle.putInt("filePosition", filePosition);
						bundle.putString("compressFileAbsolutePath", bookName);
						intent.putExtras(bundle);
						activity.startActivity(intent);
					}
				} else if (extension.equals(".rar")) {
					// RAR files are left to CompressFileLauncher, and the read time is updated
					// only when its callback reports completion.
					CompressFileLauncher.launchFromActivity(activity,bookName,item.getChapterName(),new CompressFileLauncher.OpenCallback() {
							@Override
							public void onComplete() {
								HistoryDatabase historyDatabase = null;
								try {
									historyDatabase = new HistoryDatabase();
									historyDatabase.openDatabase();
									historyDatabase.updateReadTime(item.getBookName(), item.getChapterName());
								} catch (Exception e) {
									Logger.error(e);
								} finally {
									if (historyDatabase != null && historyDatabase.isOpen()) {
										historyDatabase.close();
									}
								}
							}

					});
				} else if (extension.equals(".html") || extension.equals(".htm")) {
					Intent intent = new Intent(activity,
							TextViewerActivity.class);
					bundle.putString("absolutePath",
							item.getBookName());
					bundle.putLong("location",
							item.getMarkExcursion());
					bundle.putInt("sectOffset",
							item.getSectOffset());
					bundle.putInt("actualOffset",
							item.getOffset());
					intent.putExtras(bundle);
					activity.startActivity(intent);
				} else if (extension.equals(".chm")) {
					Intent intent = new Intent(activity,
							TextViewerActivity.class);
					bundle.putString("absolutePath",
							item.getBookName());
					bundle.putLong("location",
							item.getMarkExcursion());
					bundle.putInt("sectOffset",
							item.getSectOffset());
					bundle.putInt("actualOffset",
							item.getOffset());
					bundle.putInt("chapterIndex",item.getChapterIndex());
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}else if(extension.endsWith(".umd")){
					// UMD books get only the path and the source tag, not the saved reading
					// position.
					Intent intent = new Intent(activity,UMDContents.class);
					intent.putExtra("absolutePath", item.getBookName());
					intent.putExtra("from", "FileBrowser");
					activity.startActivity(intent);
				}else if(extension.endsWith(".epub")){
					Intent intent = new Intent(activity, TextViewerActivity.class);
					bundle.putString("absolutePath", item.getBookName());
					bundle.putLong("location", item.getMarkExcursion());
					bundle.putInt("sectOffset", item.getSectOffset());
					bundle.putInt("actualOffset", item.getOffset());
					bundle.putInt("chapterIndex",item.getChapterIndex());
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
			}
		} else {
			// No existence check is made for entries that carry a chapter URL; the whole entry is
			// passed on.
			ActionDispatcher.create(activity).dispatchHistory(item);
		}
	}

	/**
	 * Case-sensitive suffix test using String.endsWith, unlike the lowercased comparison in the
	 * folder filter; bookName must not be null, or endsWith throws NullPointerException.
	 */
	private boolean endsWithAny(String bookName, String[] strings) {
		for (String string : strings) {
			if(bookName.endsWith(string)){
				return true;
			}
		}
		return false;
	}

	// type 0 asks to delete one entry, 1 asks to delete all, 2 shows the operation menu
	private void showActionDialog(int type, final ReadHistory item) {
		// A null item shows no dialog at all, including the delete-all confirmation.
		if (item == null) {
			return;
		}
		switch (type) {
		case 0: {
			CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
					activity);
			builder.setTitle(R.string.history_message_isDelTheHistory);
			// The entry is deleted only from the confirm button; cancel just dismisses.
			builder.setPositiveButton(R.string.common_btn_confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							deleteFavorite(item);
						}

					});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}

			});
			builder.show();
		}
			break;
		case 1: {
			CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
					activity);
			builder.setTitle(R.string.history_message_isDelAllHistory);
			builder.setPositiveButton(R.string.common_btn_confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							deleteAllFavorites();
						}

					});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}

			});
			builder.show();
		}
			break;
		case 2:
			CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
					activity);

			builder.setTitle(R.string.fileoperationtitle);
			// Menu positions map to actions: 0 opens the entry, 1 asks to delete it, 2 asks to
			// delete all history; any other index only dismisses.
			builder.setItems(R.array.history_operation_2,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								openFavorite(item);
								break;
							case 1:
								showActionDialog(0, item);
								break;
							case 2:
								showActionDialog(1, item);
								break;
							default:
							}
						}
					});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Cancel on the menu calls onRestart on this page rather than dismissing
					// directly.
					FavoriteFragment2.this.onRestart();
				}

			});
			builder.create().show();
			break;
		default:
		}
	}

	/**
	 * Marks the entry deleted in the history database, then passes the same name to
	 * BookFileHelper.deleteFile; if marking throws, the second call is skipped.
	 */
	private void deleteFavorite(ReadHistory item) {
		HistoryDatabase historyDatabase = null;
		try {
			historyDatabase = new HistoryDatabase();
			historyDatabase.openDatabase();
			historyDatabase.markHistoryDeleted(item.getBookName());
			BookFileHelper.deleteFile(activity, item.getBookName());

		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (historyDatabase != null && historyDatabase.isOpen()) {
				historyDatabase.close();
			}
			// The list is reloaded in finally, so it reflects the database even when the deletion
			// failed.
			onBackPressed();
		}
	}

	/**
	 * Clears all history through clearHistory, with the same close-then-reload finally block as
	 * deleteFavorite.
	 */
	private void deleteAllFavorites() {

		HistoryDatabase historyDatabase = null;
		try {
			historyDatabase = new HistoryDatabase();
			historyDatabase.openDatabase();
			historyDatabase.clearHistory();
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (historyDatabase != null && historyDatabase.isOpen()) {
				historyDatabase.close();
			}
			onBackPressed();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list on every resume, so rows written while another screen was in front
		// appear.
		onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ArrayList<ReadHistory> items = loadFavorites(favoritesAmount);
		if (adapter == null) {
			adapter = new HistoryAdapter(activity);
			adapter.setItems(items);
			if (listView != null) {
				listView.setAdapter(adapter);
			}
		} else {
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
		updateContentVisibility(adapter != null && adapter.getCount() > 0 ? 2
				: 1);
	}

	/**
	 * Reads history rows newest first. Returns null when queryHistory gives no cursor; on an
	 * exception, returns the list built so far, or null if none was created yet.
	 */
	private ArrayList<ReadHistory> loadFavorites(int amount) {
		Cursor cursor = null;
		HistoryDatabase historyDatabase = null;
		ArrayList<ReadHistory> items = null;
		try {
			historyDatabase = new HistoryDatabase();
			historyDatabase.openDatabase();
			cursor = historyDatabase.queryHistory(false);
			if (cursor != null) {
				// An amount of 0 or less, or larger than the row count, means all rows: with 12
				// rows, amount 0 or 20 loads 12 and amount 5 loads the 5 newest.
				if (amount <= 0 || amount > cursor.getCount()) {
					amount = cursor.getCount();
				}
				items = new ArrayList<ReadHistory>(amount);
				cursor.moveToLast();
				// newest entries are at the end of the cursor
				for (int i = 0; i < amount; i++) {
					ReadHistory hr = new ReadHistory();
					// Stored paths are decoded first; when decoding gives null, the raw column
					// value is used.
					String bookName = PathUtil.decodePath(cursor.getString(0));
					if (bookName == null) {
						bookName = cursor.getString(0);
					}
					hr.setBookName(bookName);
					// Columns are read by fixed position, so these indexes must match the column
					// order of the cursor returned by queryHistory.
					hr.setPercentum(cursor.getInt(7));
					hr.setTime(cursor.getLong(5));
					hr.setMarkExcursion(cursor.getLong(2));
					hr.setSummary(cursor.getString(1));
					hr.setSectOffset(cursor.getInt(3));
					hr.setOffset(cursor.getInt(15));
					hr.setChapterName(cursor.getString(8));
					hr.setChapterIndex(cursor.getInt(9));
					hr.setLastReadTime(cursor.getString(13));
					hr.setChapterURL(cursor.getString(14));
					hr.setNewUpdate(cursor.getInt(4));
					hr.setBookID(cursor.getString(11));
					items.add(hr);
					cursor.moveToPrevious();
				}
			}
			return items;
		} catch (Exception e) {
			Logger.error(e);
			return items;
		} finally {
			// Cursor and database are both closed in finally, on success and on failure alike.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (historyDatabase != null && historyDatabase.isOpen()) {
				historyDatabase.close();
			}
		}
	}

	// 1 shows the empty layout, 2 shows the list
	private void updateContentVisibility(int empty) {
		// Any value other than 1 or 2 leaves both layouts unchanged, and a null layout is skipped.
		switch (empty) {
		case 1:
			if (noneLayout != null) {
				noneLayout.setVisibility(View.VISIBLE);
			}
			if (hasLayout != null) {
				hasLayout.setVisibility(View.GONE);
			}
			break;
		case 2:
			if (noneLayout != null) {
				noneLayout.setVisibility(View.GONE);
			}
			if (hasLayout != null) {
				hasLayout.setVisibility(View.VISIBLE);
			}
			break;

		}
	}

	@Override
	public View getContentView() {
		// Returns the root inflated in onCreate, which holds both the empty layout and the list.
		return emptyView;
	}

}
