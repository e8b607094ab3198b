/*
 * Opens one chapter of an online book in a viewer activity, starting from a bookmark, a book note,
 * a reading-history row or a chapter index carried by an ActionRequest. open() picks a source by
 * the request's open type. A file already on disk becomes an Intent straight away. A missing
 * chapter goes to fetchChapter, which pages the chapter list on a background thread and then
 * reuses a cached file, downloads a free chapter, or runs PayHandler verification for a charged
 * one. Results pass as Message codes through workHandler, which builds viewer intents from
 * localPath, and uiHandler, which starts or returns the intent and sets finished. Both handlers
 * bind to the looper of the thread that constructs the opener, and while skipUi is true open()
 * blocks in waitForFinish until finished is set.
 */
package com.cloud.reader.zone.ndaction;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cloud.base.model.ReadRecord;
import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.bookinfo.BookInfoDatabase;
import com.cloud.reader.bookread.download.DownloadBookInfo;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.browser.filebrowser.FileOpener;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.BookParamParser;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.BookNote;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.model.PayHandler;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.ndaction.BaseNdAction.ActionRequest;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;

public class ChapterOpener {
	/**
	 * The request being served; fetchChapter overwrites it with its own argument on the
	 * cached-file and charged paths, and resetPosition edits it in place.
	 */
	private ActionRequest request;
	/**
	 * When true, viewer intents get key_auto_scroll=false, the listenonline action gets the
	 * auto-play extra, and openRequest saves the book info; resetPosition clears it.
	 */
	private boolean autoScroll;
	/**
	 * Absolute path of the chapter file that workHandler codes 0 and 2 open; fetchChapter or
	 * onPayReady sets it just before sending that code.
	 */
	private String localPath = null;
	/**
	 * Set by onPayResult on code 5 when the chapter was not already purchased; only then can a
	 * .txt intent carry returnMsg.
	 */
	private boolean returnResult = false;
	/**
	 * Cleared by open() and set by uiHandler after any message; waitForFinish polls it.
	 */
	private boolean finished = false;
	/**
	 * bookInfo, favoriteRecord and chapterIndex copy fetchChapter's arguments only on the
	 * cached-file and charged paths, and workHandler reads them when it builds the intent.
	 */
	private DownloadBookInfo bookInfo;
	private Intent pendingIntent;
	private Activity activity;
	private ChapterItem[] chapterList;
	private ReadRecord favoriteRecord;
	private int chapterIndex;
	/**
	 * chapterDownloader, chapterItem, downloadPath, downloadDir and fromNetwork are all assigned
	 * by fetchChapter before it sends work code 4, which reads them to build the order.
	 */
	private ChapterCache chapterDownloader;
	private ChapterItem chapterItem;
	private boolean fromNetwork;
	private String downloadPath;
	private String downloadDir;

	/**
	 * Last stage on the constructing thread's looper: 0 hides the waiting dialog, 1 shows the
	 * download-failure toast, 2 starts the intent in msg.obj, and 3 returns it as RESULT_OK. Each
	 * visible action runs only when skipUi is false.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:

				Activity activity = getActivity();
				if (activity != null && activity instanceof BaseActivity) {
					if (!skipUi)
						((BaseActivity) activity).hideWaiting();
				}

				break;
			case 1:
				if (!skipUi)
					ToastUtil.showResShort(R.string.toast_msg_download_index_fail);
				break;
			case 2:
				// isReady always returns true, so only a non-null Intent in msg.obj is required.
				if (isReady() && msg.obj != null) {
					if (msg.obj instanceof Intent) {
						Intent intent = (Intent) msg.obj;

						// The auto-play extra is added only for the listenonline action of an
						// auto-scroll request.
						if (autoScroll
								&& request.getAction().equals(
										"listenonline")) {
							intent.putExtra("key_auto_playbook_from_bookshop",
									1);

						}

						if (!skipUi) {
							getActivity().startActivity(intent);
							// Launched from a text viewer or from ROChapterActivity, that screen
							// is finished once the new one is started.
							if (getActivity() instanceof TextViewerActivity
									|| getActivity() instanceof ROChapterActivity) {

								getActivity().finish();
							}
						}
					}
				}

				break;
			case 3:

				if (isReady() && msg.obj != null) {
					if (msg.obj instanceof Intent) {
						Intent intent = (Intent) msg.obj;

						if (autoScroll
								&& request.getAction().equals(
										"listenonline")) {
							intent.putExtra("key_auto_playbook_from_bookshop",
									1);
						}

						if (!skipUi) {
							// Code 3 hands the intent back to the caller of this activity instead
							// of starting it.
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
						}
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}

			// Set after every code, including unknown ones passed to super, which is what ends
			// waitForFinish.
			finished = true;
		}

	};

	/**
	 * This is the second stage on the same looper. Codes 0 and 2 both turn localPath into a viewer
	 * intent, and 0, which comes from onPayReady, also hides the dialog. Code 3 only hides
	 * the dialog and 4 starts payment verification. Any other code, including 1, reaches default
	 * and is dropped.
	 */
	Handler workHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

			case 2: {
				// Only code 0 hides the dialog here; for code 2, fetchChapter's finally block
				// sends uiHandler code 0 instead.
				if (msg.what == 0) {
					Activity activity = getActivity();
					if (activity != null && activity instanceof BaseActivity) {
						if (!skipUi)
							((BaseActivity) activity).hideWaiting();
					}
				}

				String path = localPath;

				Logger.debug("..............path = " + path);

				// A null localPath, or a path ending in neither .gif nor .txt (case-sensitive
				// here), sends nothing to uiHandler, so finished is not set by this step.
				if (path != null) {
					String bookID, siteID, chapterURL, restype;
					bookID = bookInfo.getBookId();
					siteID = bookInfo.getSiteId();
					chapterURL = bookInfo.getLocalPath();
					restype = String.valueOf(bookInfo.getPriority());

					if (path.endsWith(".gif")) {
						pendingIntent = new Intent(getActivity(),
								VipImage.class);
						pendingIntent.putExtra("absolutePath", path);
						pendingIntent.putExtra("from", "chapteractivity");
						pendingIntent.putExtra("ro", true);
						pendingIntent.putExtra("chapterIndex", chapterIndex);
						pendingIntent.putExtra("siteID", siteID);
						pendingIntent.putExtra("bookID", bookID);
						pendingIntent.putExtra("siteFlag", 1);
						pendingIntent.putExtra("chapterURL", chapterURL);
						pendingIntent.putExtra("restype", restype);
						pendingIntent.putExtra(
								"key_primeval_url",
								request.toString());

						Message uiMsg = null;
						// Open type 1 (bookmark) returns the intent with code 3 when the current
						// screen is ROChapterActivity and starts it with code 2 otherwise; type 2
						// (book note) always returns it with 3; any other type starts it with 2.
						// Example: a bookmark opened from ROChapterActivity gives code 3, so that
						// activity finishes with RESULT_OK.
						if (request.getOpenType() == 1) {
							uiMsg = uiHandler
									.obtainMessage(
											getActivity() instanceof ROChapterActivity ? 3
													: 2, pendingIntent);

						} else if (request.getOpenType() == 2) {
							uiMsg = uiHandler.obtainMessage(3, pendingIntent);
						} else {
							uiMsg = uiHandler.obtainMessage(2, pendingIntent);
						}
						uiHandler.sendMessage(uiMsg);

					} else if (path.endsWith(".txt")) {
						pendingIntent = new Intent(getActivity(),
								TextViewerActivity.class);
						pendingIntent.putExtra("absolutePath", path);
						pendingIntent.putExtra("ro", true);
						pendingIntent.putExtra("from", "chapteractivity");
						pendingIntent.putExtra("chapterIndex", chapterIndex);
						pendingIntent.putExtra("siteID", siteID);
						pendingIntent.putExtra("bookID", bookID);
						pendingIntent.putExtra("siteFlag", 1);

						// msg.obj is the boxed isRechargeNeeded flag only when the message came
						// from onPayReady. Code 2 sent by fetchChapter carries no obj, so
						// returnMsg is then absent.
						if (returnResult && msg.obj != null) {
							pendingIntent.putExtra("returnMsg",
									msg.obj.toString());

						}

						pendingIntent.putExtra("chapterURL", chapterURL);
						// With no saved record, the viewer starts at offset 0 and is keyed by the
						// request string. Otherwise the record's class has to match the open type:
						// type 1 casts to Bookmark, type 2 to BookNote, and any other type to
						// ReadHistory.
						if (favoriteRecord == null) {
							pendingIntent.putExtra("key_primeval_url",
									request.toString());
							pendingIntent.putExtra("actualOffset", 0);
						} else {
							if (request.getOpenType() == 1) {
								Bookmark bm = (Bookmark) favoriteRecord;
								pendingIntent.putExtra("key_primeval_url",
										bm.getChapterURL());
								pendingIntent.putExtra("location",
										bm.getMarkExcursion());
								pendingIntent.putExtra("sectOffset",
										bm.getSectOffset());
								pendingIntent.putExtra("actualOffset",
										bm.getOffset());
							} else if (request.getOpenType() == 2) {
								BookNote bNote = (BookNote) favoriteRecord;
								pendingIntent.putExtra("key_primeval_url",
										bNote.getChapterURL());
								pendingIntent.putExtra("location",
										bNote.getMarkExcursion());
								pendingIntent.putExtra("sectOffset",
										bNote.getSectOffset());
								// A note reopens at its end location, cast to int for the extra.
								pendingIntent.putExtra("actualOffset",
										(int) bNote.getNoteEndLocation());
							} else {

								ReadHistory rd = (ReadHistory) favoriteRecord;
								pendingIntent.putExtra("key_primeval_url",
										rd.getChapterURL());
								pendingIntent.putExtra("location",
										rd.getMarkExcursion());
								pendingIntent.putExtra("sectOffset",
										rd.getSectOffset());
								pendingIntent.putExtra("actualOffset",
										rd.getOffset());
							}

						}

						if (autoScroll)
							pendingIntent.putExtra("key_auto_scroll", false);

						Message uiMsg = null;
						// Same choice of code as the .gif branch, written with the condition
						// inverted.
						if (request.getOpenType() == 1) {
							uiMsg = uiHandler
									.obtainMessage(
											!(getActivity() instanceof ROChapterActivity) ? 2
													: 3, pendingIntent);

						} else if (request.getOpenType() == 2) {
							uiMsg = uiHandler.obtainMessage(3, pendingIntent);
						} else {
							uiMsg = uiHandler.obtainMessage(2, pendingIntent);
						}
						uiHandler.sendMessage(uiMsg);

					}

				}
				break;
			}

			case 3: {
				Activity activity = getActivity();
				if (activity != null && activity instanceof BaseActivity) {
					if (!skipUi)
						((BaseActivity) activity).hideWaiting();

				}

				break;
			}
			case 4:

				// Uses the chapterItem, downloadPath and fromNetwork stored by fetchChapter, plus
				// the resource type parsed from the request string.
				OrderInfo orderInfo = chapterDownloader.buildRequest(
						chapterItem, downloadPath,
						ResTypeParser.parseResType(request.toString()),
						fromNetwork);

				// For special book types the dialog is hidden before verification; onPayResult
				// shows it again after a code 5 result.
				if (LoaderFacade.isSpecialUrl(orderInfo.getBookType()))
					hideWaiting();

				PayHandler payHandler = new PayHandler((BaseActivity) getActivity(), orderInfo) {

					@Override
					public boolean checkPayable(
							OrderInfo order) {
						// checkPayable returns true only when the file named by the order token
						// already exists after path resolution.
						String file = PathUtil.resolvePath(order.getToken());
						return new File(file).exists();
					}

					@Override
					public void onPayReady(
							OrderInfo order) {
						// Resolves the token to the local chapter file and hands it to case 0,
						// which also hides the dialog; the boxed recharge flag becomes returnMsg
						// on .txt intents when returnResult is set.
						String filePath = ChapterPageLoader.resolveLocalFile(order
								.getToken());
						localPath = PathUtil.resolvePath(filePath);
						Message msg = workHandler.obtainMessage();
						msg.what = 0;
						msg.obj = order.isRechargeNeeded();
						workHandler.sendMessage(msg);

					}

					@Override
					public void onPayResult(ApiResult result,
							OrderInfo order) {
						// Only result code 5 is acted on. It sets returnResult for a chapter not
						// already purchased, broadcasts ACTION_CHANGE_USER_MESSAGE when an
						// activity is held, and re-shows the dialog for special book types.
						if (result != null && 5 == result.getCode()) {
							if (fromNetwork == false)
								returnResult = true;

							if (ChapterOpener.this.activity != null) {
								EventBus.sendEvent(ChapterOpener.this.activity,
										"ACTION_CHANGE_USER_MESSAGE",
										null, true);
							}

							if (LoaderFacade.isSpecialUrl(order
									.getBookType()))
								showWaiting();

						}

					}

					@Override
					public void onPayError(ApiResult result,
							OrderInfo order) {
						// -11 shows the failure toast and hides the waiting dialog, while -90 and
						// -9 become code 3, which only hides the waiting dialog.
						if (result != null
								&& result.getCode() == -11) {
							uiHandler.sendEmptyMessage(1);
							uiHandler.sendEmptyMessage(0);
						}

						if (result != null
								&& (result.getCode() == -90 || result
										.getCode() == -9)) {
							workHandler.sendEmptyMessage(3);
						}

					}

				};

				// Passes the /download folder computed by fetchChapter, then starts verification;
				// the callbacks above send every later message.
				payHandler.setDownloadPath(downloadDir);
				payHandler.startVerify();
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Always true, so the uiHandler checks depend only on msg.obj.
	 */
	private boolean isReady() {
		return true;
	}

	/**
	 * Only stores its arguments. The two handlers are created along with the object on the calling
	 * thread, which therefore needs a Looper.
	 */
	public ChapterOpener(Activity activity, ActionRequest request,
			boolean autoScroll) {
		this.autoScroll = autoScroll;
		this.request = request;
		this.activity = activity;
	}

	/**
	 * Last viewer intent built by any path, or null before one is built.
	 */
	public Intent getIntent() {
		return pendingIntent;
	}

	/**
	 * Points the request at chapter i with no saved position. Example: resetPosition(5) then
	 * open() finds type 0, index "5" and no history, so it calls fetchChapter at index 5 with no
	 * record.
	 */
	public void resetPosition(int i) {

		request.setChapterIndex(i + "");
		autoScroll = false;
		request.setOpenType(0);
		request.setHistoryData(null);
		request.setBookMarkData(null);
		request.setBookNoteData(null);

	}

	private Activity getActivity() {
		return activity;
	}

	/**
	 * Runs openRequest's bookkeeping on the stored request; building and sending the viewer intent
	 * is open()'s job.
	 */
	public boolean openCurrent() {
		return openRequest(request);
	}

	/**
	 * Returns false only when the space check fails; once that passes, the result is forced to
	 * true whether or not a file was queued.
	 */
	public boolean openRequest(ActionRequest request) {
		boolean result = false;
		if (AppUtils.hasEnoughSpace(1024L,
				R.string.availale_not_enough_shelf)) {

			DownloadBookInfo info = BookParamParser.parseBookParams(request
					.getUrl());

			if (autoScroll) {
				String bookId = info.getBookId();

				if (bookId != null && !bookId.equals("")) {

					String bookName = info.getBookName();

					int bookType = info.getPriority();

					BookArchive.saveBookInfoDelayed(false, bookName,
							bookId, bookType, request.toString());

				}

			}

			// A file currently held by FileOpener is queued on the shelf; when there is none or
			// queueFile returns false, the book's new-update flag is cleared in BookInfoDatabase
			// instead.
			if (FileOpener.currentFile != null) {
				result = BookShelf
						.queueFile(
								FileOpener.currentFile
										.getAbsolutePath(), true);
			}

			if (!result) {
				BookInfoDatabase database = new BookInfoDatabase(getActivity());
				// Database errors are only logged, and closeDatabase runs in every case.
				try {
					database.openDatabase();

					database.clearNewUpdate(info.getBookId());

				} catch (Exception e) {
					Logger.debug(e);
				} finally {
					database.closeDatabase();
				}
			}

			result = true;

		}
		return result;
	}

	public boolean isFinished() {
		return finished;
	}

	public void open() {
		// Cleared first so that waitForFinish waits for this call's result rather than an earlier
		// one.
		finished = false;
		ActionRequest request = this.request;

		DownloadBookInfo info = BookParamParser.parseBookParams(request
				.getUrl());
		String chapterIndex = request.getChapterIndex();

		// Type 1 (bookmark) goes to openLocal; type 2 (book note) fetches the note's chapter; a
		// chapter index with no history fetches that index; anything else goes to openFromDb.
		// Integer.parseInt throws NumberFormatException on non-numeric index text, which
		// propagates out of open().
		if (request.getOpenType() == 1) {
			openLocal(info, request);

		} else if (request.getOpenType() == 2) {
			fetchChapter(request, info, request.getBookNoteData()
					.getChapterIndex(), request.getBookNoteData());

		} else if (!TextUtils.isEmpty(chapterIndex)
				&& request.getHistoryData() == null) {
			fetchChapter(request, info, (Integer.parseInt(chapterIndex)), null);
		} else {
			openFromDb(info, request);
		}

		// Returns at once unless skipUi is true.
		waitForFinish();

	}

	// Blocks until the UI handler has handled the result, polling every 100 ms.
	private void waitForFinish() {
		if (skipUi) {
			if (!finished) {
				// 10000 polls of 100 ms cap the wait at 1,000,000 ms, about 16.7 minutes; an
				// interrupt is swallowed and polling continues.
				for (int i = 0; i < 10000; i++) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}

					if (finished) {

						break;
					}
				}
			}
		}
	}

	/**
	 * Static and shared by every opener. While true, all dialog, toast and activity calls are
	 * skipped and open() blocks in waitForFinish; it starts out true.
	 */
	public static boolean skipUi = true;

	/**
	 * Opens the bookmarked file directly when it exists, and falls back to fetchChapter at the
	 * bookmark's chapter when it does not.
	 */
	private void openLocal(DownloadBookInfo info, ActionRequest request) {
		String path = PathUtil.resolvePath(request.getBookMarkData()
				.getBookName());
		if (new File(path).exists()) {

			// Extension tests use the lowercased path, so .TXT also matches; absolutePath keeps
			// the path as given.
			String cpath = path.toLowerCase(Locale.getDefault());

			if (cpath.endsWith(".txt")) {
				pendingIntent = new Intent(getActivity(),
						TextViewerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("absolutePath", path);
				bundle.putLong("location", request.getBookMarkData()
						.getMarkExcursion());
				bundle.putInt("sectOffset", request.getBookMarkData()
						.getSectOffset());
				bundle.putString("key_primeval_url",
						request.getBookMarkData().getChapterURL());

				bundle.putInt("actualOffset", request.getBookMarkData()
						.getOffset());
				pendingIntent.putExtra("bookID", request.getBookMarkData()
						.getBookID());
				pendingIntent.putExtra("type", request.getBookMarkData()
						.getType());
				pendingIntent.putExtra("chapterIndex", request.getBookMarkData()
						.getChapterIndex());

				// Example: /sd/Books/A/ch1.txt lowercases to /sd/books/a/ch1.txt, giving dirPath
				// /sd/books/a/ and the marker /sd/books/a/info, whose presence adds from=online.
				// With no slash, lastIndexOf gives -1, dirPath is empty and the marker is just
				// info.
				String dirPath = cpath
						.substring(0, cpath.lastIndexOf("/") + 1);
				File infoFile = new File(dirPath + "info");

				if (infoFile.exists())
					bundle.putString("from", "online");

				pendingIntent.putExtra("ro", true);

				if (autoScroll) {
					bundle.putBoolean("key_auto_scroll", false);
				}

				pendingIntent.putExtras(bundle);

				// Code 3 returns the intent when launched from ROChapterActivity; code 2 starts it
				// otherwise.
				Message m = uiHandler.obtainMessage(!(getActivity() instanceof ROChapterActivity) ? 2
						: 3, pendingIntent);

				uiHandler.sendMessage(m);

			} else if (cpath.endsWith(".gif")) {
				pendingIntent = new Intent(getActivity(), VipImage.class);
				Bundle bundle = new Bundle();
				bundle.putString("absolutePath", path);
				bundle.putString("key_primeval_url",
						request.getBookMarkData().getChapterURL());

				String dirPath = cpath
						.substring(0, cpath.lastIndexOf("/") + 1);
				File infoFile = new File(dirPath + "info");

				if (infoFile.exists())
					bundle.putString("from", "online");

				pendingIntent.putExtras(bundle);

				Message m = uiHandler.obtainMessage(!(getActivity() instanceof ROChapterActivity) ? 2
						: 3, pendingIntent);
				uiHandler.sendMessage(m);

			}

		} else {

			fetchChapter(request, info, request.getBookMarkData()
					.getChapterIndex(), request.getBookMarkData());
		}

	}

	/**
	 * Looks up the type 0 reading-history row for the book and site, stores it as the request's
	 * history data, then opens its file or fetches its chapter; with no row it fetches chapter 0.
	 */
	private void openFromDb(DownloadBookInfo info, ActionRequest request) {
		Cursor cur = null;
		HistoryDatabase mHisDB = null;
		try {
			mHisDB = new HistoryDatabase();
			mHisDB.openDatabase();

			cur = mHisDB.queryHistoryByType(info.getBookId(),
					info.getSiteId(), 0);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				ReadHistory record = new ReadHistory();

				// Columns are read by position: 0 file path, 1 summary, 2 mark excursion, 3 sect
				// offset, 4 new-update flag, 5 time, 7 percentage, 8 chapter name, 9 chapter
				// index, 13 last read time, 14 the URL passed for .gif files, 15 offset. These
				// positions depend on the query's column order.
				String path = PathUtil.resolvePath(cur.getString(0));
				record.setBookName(path);

				record.setPercentum(cur.getInt(7));
				record.setTime(cur.getLong(5));
				record.setMarkExcursion(cur.getLong(2));
				record.setSummary(cur.getString(1));
				record.setSectOffset(cur.getInt(3));
				record.setOffset(cur.getInt(15));
				record.setChapterName(cur.getString(8));
				record.setChapterIndex(cur.getInt(9));
				record.setLastReadTime(cur.getString(13));
				record.setChapterURL(request.toString());
				record.setNewUpdate(cur.getInt(4));

				// Once stored, later open() calls on this request also come here, because a
				// non-null history skips the chapter-index branch.
				request.setHistoryData(record);
				request.setOpenType(0);

				if (new File(path).exists()) {
					String cpath = path.toLowerCase(Locale.getDefault());

					if (cpath.endsWith(".txt")) {
						pendingIntent = new Intent(getActivity(),
								TextViewerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("absolutePath", path);
						bundle.putLong("location", cur.getLong(2));
						bundle.putInt("sectOffset", cur.getInt(3));
						bundle.putString("key_primeval_url",
								request.toString());

						bundle.putInt("actualOffset", cur.getInt(15));
						pendingIntent.putExtra("bookID", info.getBookId());
						pendingIntent.putExtra("chapterIndex", request
								.getHistoryData().getChapterIndex());

						// The directory is cut from path as given, at an index found in the
						// lowercased copy.
						String dirPath = path.substring(0,
								cpath.lastIndexOf("/") + 1);
						File infoFile = new File(dirPath + "info");

						if (infoFile.exists())
							bundle.putString("from", "online");

						if (autoScroll) {
							bundle.putBoolean("key_auto_scroll", false);
						}

						pendingIntent.putExtras(bundle);

						// Unlike openLocal, history always uses code 2 and starts the viewer.
						Message m = uiHandler.obtainMessage(2, pendingIntent);

						uiHandler.sendMessage(m);

					} else if (cpath.endsWith(".gif")) {

						pendingIntent = new Intent(getActivity(),
								VipImage.class);
						Bundle bundle = new Bundle();
						bundle.putString("absolutePath", path);
						bundle.putString("key_primeval_url",
								cur.getString(14));

						String dirPath = cpath
								.substring(0, cpath.lastIndexOf("/") + 1);
						File infoFile = new File(dirPath + "info");

						if (infoFile.exists())
							bundle.putString("from", "online");

						pendingIntent.putExtras(bundle);

						Message m = uiHandler.obtainMessage(2, pendingIntent);
						uiHandler.sendMessage(m);

					}

				} else {
					fetchChapter(request, info, record.getChapterIndex(),
							record);
				}
			} else {
				// No history row: open the first chapter with no saved position.
				fetchChapter(request, info, 0, null);
			}

		} catch (Exception e) {
			// Failures are only logged and no message is sent, so finished is not set.
			Logger.error(e);
		} finally {
			// Cursor and database are closed on every path; any fetchChapter call has only started
			// its thread by now.
			if (cur != null) {
				cur.close();
			}

			if (mHisDB != null) {
				mHisDB.close();
			}

		}
	}

	/**
	 * Shows the dialog, then on a new thread finds the chapter by its 0-based index in pages of 20
	 * and routes it. A cached file goes to work code 2, a free chapter is downloaded and unzipped,
	 * and a charged chapter is either found cached or sent to payment through work code 4. A
	 * missing chapter or failed download sends uiHandler code 1.
	 */
	private void fetchChapter(final ActionRequest request,
			final DownloadBookInfo bookInfo, final int index,
			final ReadRecord record) {

		Activity activity = getActivity();
		if (activity != null && activity instanceof BaseActivity && !skipUi)
			((BaseActivity) activity).showWaiting(false,
					1, true);

		new Thread() {

			public void run() {

				// when set, the waiting dialog is closed on exit
				boolean lock = true;
				try {

					chapterDownloader = new ChapterCache();
					String bookId = bookInfo.getBookId();
					String bookName = bookInfo.getBookName();
					String siteId = bookInfo.getSiteId();
					String bookPath = bookInfo.getLocalPath();

					DownloadBookInfo urlBookInfo = new DownloadBookInfo();
					urlBookInfo.setBookId(bookId);
					urlBookInfo.setBookName(bookName);
					urlBookInfo.setSiteId(siteId);
					urlBookInfo.setLocalPath(bookPath);
					urlBookInfo.setLastReadChapterIndex(0);

					// chapters are listed in pages of 20
					int page = index / 20 + 1;
					// Example: index 45 gives page 3 and position 5, the sixth item of that page;
					// index 19 gives page 1, position 19.
					int position = index % 20;
					String pageUrl = ChapterPageLoader.resolvePageUrl(bookPath,
							urlBookInfo, bookId, bookName, siteId, page,
							20);
					chapterList = LoaderFacade.fetchChapters(
							chapterDownloader, pageUrl, bookId, bookName, page,
							siteId, false);

					// A page too short to hold position is fetched again with the last argument
					// true; a null result is not retried.
					if (chapterList != null
							&& chapterList.length <= position) {
						chapterList = LoaderFacade.fetchChapters(
								chapterDownloader, pageUrl, bookId, bookName,
								page, siteId, true);
					}

					// A null page and a page still too short both send the failure toast; finally
					// then hides the dialog.
					if (chapterList == null || chapterList.length <= position) {
						uiHandler.sendEmptyMessage(1);

						return;
					}

					ChapterItem chapterItem = chapterList[position];
					// The field copy is what work code 4 passes to buildRequest; the local
					// variable shadows it within this method.
					ChapterOpener.this.chapterItem = chapterItem;
					// The folder uses the book id when the name is empty, and passes through
					// AppUtils.stripIllegalChars.
					String downloadRoot = "/download/"
							+ AppUtils.stripIllegalChars(TextUtils
									.isEmpty(bookName) ? bookId : bookName);
					ChapterOpener.this.downloadDir = downloadRoot;

					String chapterName = chapterItem.getChapterName();

					// Example: with bookName Tales left as is by stripIllegalChars, chapter Ch1
					// and file ending .txt give /download/Tales/Ch1.txt; a chapter named Ch1.gif
					// keeps its name.
					chapterName = chapterName.endsWith(".gif") ? chapterName
							: (chapterName + chapterItem.getFileEnding());
					String downloadPath = downloadRoot + "/" + chapterName;
					ChapterOpener.this.downloadPath = downloadPath;

					// For a free chapter, a cached file goes through work code 2; otherwise the
					// chapter is downloaded here and its intent built from the arguments without
					// touching the shared fields.
					if (!chapterItem.isCharge()) {
						String localFilePath = ChapterPageLoader
								.resolveLocalFile(downloadPath);

						if (!TextUtils.isEmpty(localFilePath)) {

							// These assignments come before the message because workHandler reads
							// the fields when it builds the intent.
							ChapterOpener.this.request = request;
							ChapterOpener.this.bookInfo = bookInfo;
							ChapterOpener.this.chapterIndex = index;
							ChapterOpener.this.favoriteRecord = record;

							ChapterOpener.this.localPath = PathUtil
									.resolvePath(localFilePath);

							workHandler
									.sendEmptyMessage(2);

						} else {
							String downloadUrl = null;
							if (!TextUtils
									.isEmpty(chapterItem
											.getDownloadUrl())) {
								// URLEncoder writes spaces as +, which becomes %20 before the
								// result is appended to the base URL.
								downloadUrl = URLEncoder
										.encode(chapterItem
												.getDownloadUrl())
										.replace("+", "%20");
							}

							boolean result = false;
							ApiResult Aresult = LoaderFacade.loadContent(chapterItem,chapterDownloader.getBaseUrl()+downloadUrl, downloadPath);

							// Only API code 0 counts as a successful download, after which the zip
							// at downloadPath is unpacked.
							if ((Aresult != null && 0 == Aresult
									.getCode())) {

								String destinationPath = ChapterPageLoader
										.decompressZip(downloadPath,
												chapterItem.getChapterName());

								// For these sites the unpacked file is resolved again with
								// 20971520 bytes (20 × 1024 × 1024) of room asked for.
								if (LoaderFacade.isSpecialUrl(siteId))
									destinationPath = PathUtil
											.resolvePath(destinationPath,
													20971520L);

								// A null or empty unpacked path leaves result false, which sends
								// the failure toast below.
								if ((destinationPath != null && destinationPath
										.length() > 0)) {
									result = true;

									pendingIntent = new Intent(getActivity(),
											TextViewerActivity.class);
									pendingIntent.putExtra("absolutePath",
											destinationPath);
									pendingIntent.putExtra("ro", true);
									pendingIntent.putExtra("from",
											"chapteractivity");
									pendingIntent.putExtra("chapterIndex",
											index);
									pendingIntent.putExtra("siteID", siteId);
									pendingIntent.putExtra("bookID", bookId);
									pendingIntent.putExtra("siteFlag", 1);
									pendingIntent.putExtra("chapterURL",
											bookPath);
									// Applies the same offset and record-type rules as work code
									// 2, but to the arguments rather than the fields.
									if (record == null) {
										pendingIntent.putExtra(
												"key_primeval_url",
												request.toString());
										pendingIntent.putExtra("actualOffset",
												0);
									} else {

										if (request.getOpenType() == 1) {
											Bookmark bm = (Bookmark) record;
											pendingIntent.putExtra(
													"key_primeval_url",
													bm.getChapterURL());
											pendingIntent.putExtra("location",
													bm.getMarkExcursion());
											pendingIntent.putExtra(
													"sectOffset",
													bm.getSectOffset());
											pendingIntent.putExtra(
													"actualOffset",
													bm.getOffset());
										} else if (request.getOpenType() == 2) {
											BookNote bNote = (BookNote) record;
											pendingIntent.putExtra(
													"key_primeval_url",
													bNote.getChapterURL());
											pendingIntent.putExtra("location",
													bNote.getMarkExcursion());
											pendingIntent.putExtra(
													"sectOffset",
													bNote.getSectOffset());
											pendingIntent.putExtra(
													"actualOffset",
													(int) bNote
															.getNoteEndLocation());

										} else {
											ReadHistory rd = (ReadHistory) record;
											pendingIntent.putExtra(
													"key_primeval_url",
													rd.getChapterURL());
											pendingIntent.putExtra("location",
													rd.getMarkExcursion());
											pendingIntent.putExtra(
													"sectOffset",
													rd.getSectOffset());
											pendingIntent.putExtra(
													"actualOffset",
													rd.getOffset());
										}

									}

									if (autoScroll)
										pendingIntent.putExtra(
												"key_auto_scroll", false);

									Message msg = null;

									if (request.getOpenType() == 1) {
										msg = uiHandler.obtainMessage(
												!(getActivity() instanceof ROChapterActivity) ? 2
														: 3, pendingIntent);
									} else if (request.getOpenType() == 2) {

										msg = uiHandler.obtainMessage(3,
												pendingIntent);
									} else {
										msg = uiHandler.obtainMessage(2,
												pendingIntent);
									}
									uiHandler.sendMessage(msg);
								}

							}

							if (!result) {
								uiHandler.sendEmptyMessage(1);
							}

						}

						// Every free-chapter path ends here with lock still true, so finally sends
						// uiHandler code 0.
						return;

					}

					ChapterOpener.this.request = request;
					ChapterOpener.this.bookInfo = bookInfo;
					ChapterOpener.this.chapterIndex = index;
					ChapterOpener.this.favoriteRecord = record;

					String localFilePath = ChapterPageLoader
							.resolveLocalFile(downloadPath);
					// Here a non-null path is enough, whereas the free branch also rejects an
					// empty one.
					if (localFilePath != null) {
						ChapterOpener.this.localPath = PathUtil
								.resolvePath(localFilePath);
						workHandler.sendEmptyMessage(2);
						return;
					}

					// workHandler drops code 1, so when offline the only visible result is finally
					// hiding the dialog.
					if (!DownloadUtils.isNetworkConnected()) {
						workHandler.sendEmptyMessage(1);
						return;
					}

					// Clearing lock stops finally from hiding the dialog. The payment flow keeps
					// it shown and hides it through work codes 0 or 3, or through hideWaiting.
					lock = false;

					// Records whether the chapter was already bought; buildRequest and onPayResult
					// read it.
					fromNetwork = PurchaseHelper.isChapterPurchased(bookId,
							chapterItem.getSiteId(),
							ResTypeParser.parseResType(bookPath), chapterItem);

					// Code 4 runs on the handler's looper, where the PayHandler is created and
					// verification starts.
					workHandler.sendEmptyMessage(4);

				} catch (Exception e) {
					Logger.debug(e);
					// An exception, even one thrown after lock was cleared, restores the hide in
					// finally.
					lock = true;
				} finally {
					if (lock)
						uiHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Used by the payment callbacks; it does nothing when skipUi is true or the activity is not a
	 * BaseActivity.
	 */
	private void showWaiting() {
		Activity activity = getActivity();
		
		if (activity != null && activity instanceof BaseActivity)
			if (!skipUi)
				((BaseActivity) activity).showWaiting(false,
						1, true);
	}

	/**
	 * Same guards as showWaiting; called before verification for special book types.
	 */
	private void hideWaiting() {
		Activity activity = getActivity();
		
		if (activity != null && activity instanceof BaseActivity)
			if (!skipUi)
				((BaseActivity) activity).hideWaiting();

	}

}
