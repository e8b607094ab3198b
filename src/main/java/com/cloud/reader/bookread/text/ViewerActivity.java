/*
 * Base reader screen that turns an incoming Intent into a file it can render and lets subclasses
 * draw and page it. onCreate restores retained or saved state, reads the extras and queues
 * MSG_RECOGNIZE. MessageHandler runs recognizeFile on a worker thread, which branches on the
 * lower-cased extension (text, HTML, CHM, zip, rar, UMD, EPUB) to fill realPath and the chapter
 * fields. judgeNextAndPrev then sets prevFile/nextFile or preChapter/nextChapter. jumpNext and
 * jumpPrev use those fields to start a fresh TextViewerActivity for the neighbouring chapter and
 * finish this one. Reading positions go to HistoryDatabase through addHistory, bookmarks go to
 * BookmarkDb, and online books are paged through a shared ChapterPageLoader.
 */
package com.cloud.reader.bookread.text;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.cloud.chm.ChmParser;
import com.cloud.chm.TocEntry;
import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.ReaderActivity;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.bookinfo.BookRecord;
import com.cloud.reader.bookread.chm.loader.ChmAdapterCache;
import com.cloud.reader.bookread.chm.loader.adapter.ChapterAdapter;
import com.cloud.reader.bookread.download.DownloadBookInfo;
import com.cloud.reader.bookread.epub.EpubBook2;
import com.cloud.reader.bookread.epub.EpubChapter;
import com.cloud.reader.bookread.text.cache.BasePageProvider;
import com.cloud.reader.bookread.text.cache.BookCacheManager;
import com.cloud.reader.bookread.umd.UMDContents;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.compressfile.RarCompressFile;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.browser.sort.PinyinComparator;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.data.ChapterInfo2;
import com.cloud.reader.download.ReaderCallback;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.favorite.BookmarkDb;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.setting.SettingEx;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.ItemMatcher;
import com.cloud.reader.zone.bookcache.BookCacheUtil;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.apache.tools.zip.ZipEntry;

/**
 * Subclasses must supply getPosition, which is the snapshot saved by addHistory(), and
 * handlerMessage, which receives every handler message this class does not consume itself.
 */
public abstract class ViewerActivity extends ReaderActivity implements
		ReaderCallback {

	public static final int REQUEST_CATALOG_CHM = 10000;
	public static final int REQUEST_CATALOG_EPUB = 10010;
	public static final int REQUEST_CATALOG_NDBONLINE = 9990;
	public static final int REQUEST_FILE_TRANSFER = 10030;
	
	/**
	 * Jump flags passed as jumpState or move. refreshChapterInfo loads chapterIndex - 1 for both
	 * PRE flags, chapterIndex + 1 for JUMPNEXT and the same chapter for NOJUMP.
	 */
	public static final int JUMP_FLAG_JUMPNEXT = -2;
	public static final int JUMP_FLAG_JUMPPRE_HEAD = -3;
	public static final int JUMP_FLAG_JUMPPRE = -1;
	public static final int JUMP_FLAG_NOJUMP = 0;

	public static final String KEY_AUTO_PLAYBOOK = "key_auto_playbook";
	public static final String KEY_AUTO_SCROLL = "key_auto_scroll";
	public static final String KEY_JUMP_STATE = "key_jump_state";
	public static final String KEY_AUTO_PLAYBOOK_FROM_BOOKSHOP = "key_auto_playbook_from_bookshop";

	public static final String KEY_ABSOLUTE_PATH = "absolutePath";
	public static final String KEY_CHAPTER_INDEX = "chapterIndex";
	public static final String KEY_REAL_PATH = "real_path";
	public static final String KEY_END_CONTENT_LIST = "key_end_content_list";

	/**
	 * MessageHandler handles MSG_INITIALIZE and MSG_RECOGNIZE itself. Every other code, including
	 * MSG_SHOW_WAIT posted 700 ms after start, is forwarded to handlerMessage.
	 */
	public static final int MSG_FIRST = 100;
	public static final int MSG_INITIALIZE = 1;
	public static final int MSG_RECOGNIZE = 2;
	public static final int MSG_READER = 3;
	public static final int MSG_SHOW_WAIT = 4;
	public static final int MSG_HIDE_WAIT = 5;
	public static final int MSG_SHOW_LOAD_WAIT = 6;
	public static final int MSG_SHOW_LOAD_FAIL = 7;

	/**
	 * Relative prefix that PathUtil resolves to a readable location. UMD text output and EPUB
	 * chapter paths are built under it.
	 */
	private static final String RELATIVE_PATH_TEMPORARY = "temp/";
	/**
	 * The book as opened: the archive, CHM, EPUB or plain file. realPath is the file actually
	 * rendered, which differs for archive and container formats.
	 */
	protected String path;

	/**
	 * Lower-cased suffix including its dot, e.g. "/books/A.TXT" gives ".txt". All the isType
	 * checks compare against it, and recognizeFile derives it only while it is still empty.
	 */
	protected String extension = "";
	protected String chapterName;
	protected String chapterTitle = "";
	protected String magazineIndexPath;
	protected long magazineId;
	protected String magazineName;
	protected String from = null;
	private ChmParser chmParser;
	protected ChapterAdapter adapter;
	protected EpubBook2 epubParser;
	protected String realPath;
	protected Bundle mBundle = null;
	protected Intent mIntent = null;
	protected ArrayList<String> compressFilePathList = null;
	/**
	 * Index into compressFilePathList and compressEntryIdList for the archive entry currently
	 * shown.
	 */
	protected int currentPosition = -1;
	protected String compressFileAbsolutePath = null;
	protected String tempFilePath = null;
	/**
	 * chapterIndex is the chapter this screen was opened on, while currentChapterIndex is what
	 * history and bookmarks record. A value of -1 in currentChapterIndex makes zip extraction go
	 * by entry name instead of index.
	 */
	protected int chapterIndex = 0;
	protected int currentChapterIndex = -1;
	/**
	 * Filled only by the CHM branch of judgeNextAndPrev, and read by jumpNext and jumpPrev when
	 * they reopen a CHM chapter.
	 */
	protected int nextChapterIndex = -1;
	protected int prevChapterIndex = -1;
	/**
	 * A value of 1 combined with a zone-chapter start makes refreshChapterInfo treat the book as
	 * online. The value is also stored with each history row.
	 */
	protected int siteFlag = 0;
	/**
	 * flist is the ordered list of sibling file paths (text/HTML) or entry names (zip) used to
	 * find neighbours. It is forwarded as "fileList" so the next screen does not rebuild it.
	 */
	protected ArrayList<String> cTilteList, flist;
	protected ArrayList<String> onLineTitleList = null;
	protected String preChapter, preChapterName;
	protected String nextChapter, nextChapterName;
	protected ArrayList<String> compressEntryIdList = null;
	protected String chapterURL = null;
	/**
	 * Read from the "actualOffset" extra and stored unchanged with history rows and bookmarks.
	 */
	protected int actualOffset = 0;
	/**
	 * Survives configuration changes through RetainedState, so an opened archive object is reused
	 * rather than reopened.
	 */
	protected CompressFileHolder myCompressFile = null;
	protected BasePageProvider drawHelper;
	protected RetainedState ratainSaveData = null;
	protected ChapterPageLoader downloadUtil;
	protected HistoryDatabase historyDB;
	protected boolean mNeedPlay = false;
	protected boolean mNoJumpAdjust = false;
	protected String bookID, siteID; // 网络小说的BookID和siteID
	/**
	 * Created in onCreate, so its messages run on the thread that created the activity.
	 */
	protected Handler handler;
	protected boolean messageLock = false;
	private boolean isFromZoneChapter = false;
	protected boolean isNeedSaveCache = true;
	protected boolean isPurchaseHint; // 从书店跳到阅读是否弹出购买提示
	protected String des;
	protected OrderInfo entity;
	protected String destineRelativeDirectory; // 目标文件的相对路径。
	protected File prevFile = null;
	protected File nextFile = null;
	/**
	 * Checked under its own lock by MessageHandler. Once it holds true, every message is dropped.
	 */
	protected Boolean onCloseActivity = Boolean.valueOf(false);
	private boolean isDialogShow = false;

	// Shows the parse failure and closes the reader
	private Handler errorHandler = new Handler() {
		// Posted from the recognizeFile worker thread. Because this Handler is built during
		// activity construction, the toast and finish run on that construction thread instead of
		// the worker.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR_CHM_PARSER:
				Toast.makeText(ViewerActivity.this, R.string.chm_parser_fail,
						Toast.LENGTH_LONG).show();
				break;
			case ERROR_EPUB_PARSER:
				Toast.makeText(ViewerActivity.this, R.string.epub_parser_fail,
						Toast.LENGTH_LONG).show();
				break;
			case ERROR_UNZIP:
				Toast.makeText(ViewerActivity.this, R.string.unzip_fail,
						Toast.LENGTH_LONG).show();
				break;
			// Unknown codes show no toast but still hide the wait indicator and close the screen.
			default:
				break;
			}
			hideWaiting();
			finish();
		}
	};

	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The switch sits inside this check, so a null flag also drops every message.
			if (onCloseActivity != null) {
				synchronized (onCloseActivity) {
					if (onCloseActivity.booleanValue()) {
						return;
					}
				}
				switch (msg.what) {
				case MSG_INITIALIZE:
					try {
						// true hides the wait indicator. false with a missing realPath reports a
						// parse error and closes. false with an existing realPath leaves the
						// indicator for the subclass to handle.
						if (initialize()) {
							hideWaiting();
						} else if (TextUtils.isEmpty(realPath)
								|| !new File(realPath).exists()) {
							hideWaiting();
							String message = String.format(
									getString(R.string.parse_error), path);
							Toast.makeText(ViewerActivity.this, message,
									Toast.LENGTH_LONG).show();
							finish();
						}
					} catch (Exception e) {
						Logger.error(e);
						hideWaiting();
						String message = String.format(
								getString(R.string.parse_error), realPath);
						Toast.makeText(ViewerActivity.this, message,
								Toast.LENGTH_LONG).show();
						finish();
					}
					break;
				case MSG_RECOGNIZE:
					// Parsing and extraction can take a while, so they run off the handler thread.
					// Any exception closes the screen.
					new Thread() {
						@Override
						public void run() {
							try {
								recognizeFile();
							} catch (Exception e) {
								finish();
							}
						}
					}.start();
					break;
				default:
					handlerMessage(msg.what, msg.obj, msg.getData());
				}
			}
		}
	}

	/**
	 * Position snapshot returned by getPosition. addHistory() passes path as the summary text,
	 * progress in 0..1 and state as the section offset.
	 */
	protected static class ReadPosition {
		public String path;
		public long offset;
		public float progress;
		public int state;

		public ReadPosition(String path, long offset, float progress, int state) {
			this.path = path;
			this.offset = offset;
			this.progress = progress;
			this.state = state;
		}
	}

	abstract protected ReadPosition getPosition();

	/**
	 * With a "key_primeval_url" extra, the book counts as online when the lower-cased URL contains
	 * readonline or listenonline. Without it, the book counts as online whenever a "key_entity"
	 * extra is present.
	 */
	protected void checkOnlineBook() {
		String primevalUrl = getIntent().getStringExtra("key_primeval_url");
		if (primevalUrl == null) {
			isFromZoneChapter = getIntent().getSerializableExtra("key_entity") != null;
		} else {
			isFromZoneChapter = primevalUrl.toLowerCase().contains(
					"ndaction:readonline")
					|| primevalUrl.toLowerCase().contains(
							"ndaction:listenonline");
		}
	}

	/**
	 * Extras are read only when mBundle is still null, so a bundle restored in onCreate takes
	 * precedence over the Intent. Some values are still read directly from getIntent().
	 */
	protected void loadFromIntent() {
		if (mBundle == null) {
			mBundle = getIntent().getExtras();
		}
		if (mBundle != null) {
			chapterName = mBundle.getString("chapterName");
			isPurchaseHint = mBundle.getBoolean(KEY_PURCHASE_HINT);
			destineRelativeDirectory = getIntent().getStringExtra(
					"code_destine_relative_directory");
			entity = getIntent().getParcelableExtra("code_payment_entity");
			des = getIntent().getStringExtra(CODE_PAYMENT_DESCRIPTION);
			magazineIndexPath = getIntent().getStringExtra(
					"code_magazine_index_path");
			magazineId = mBundle.getLong("magazineId");
			magazineName = mBundle.getString("magazineName");
			compressFilePathList = mBundle.getStringArrayList("filePathList");
			currentPosition = mBundle.getInt("filePosition");
			compressFileAbsolutePath = mBundle
					.getString("compressFileAbsolutePath");
			compressEntryIdList = mBundle.getStringArrayList("compressEntryIdList");
			chapterURL = mBundle.getString("key_primeval_url");
			from = mBundle.getString("from");
			actualOffset = mBundle.getInt("actualOffset");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!keepProperties) {
			ratainSaveData = (RetainedState) getLastCustomNonConfigurationInstance();
			if (ratainSaveData != null) {
				myCompressFile = ratainSaveData.getCompressFile();
				mIntent = ratainSaveData.getIntent2();
				mNeedPlay = ratainSaveData.isNeedPlay();
				mNoJumpAdjust = ratainSaveData.isNoJumpAdjust();
			}
			if (myCompressFile == null)
				myCompressFile = new CompressFileHolder();
			if ((ratainSaveData == null) && (savedInstanceState != null)) {
				Bundle bundle = savedInstanceState.getBundle("bundle");
				// A nested "bundle" entry is preferred and removed after reading. Without one, the
				// whole saved state is used as the extras bundle.
				if ((bundle != null) && ((bundle instanceof Bundle))) {
					mBundle = bundle;
					savedInstanceState.remove("bundle");
				} else {
					mBundle = savedInstanceState;
				}
			}
			this.handler = new MessageHandler();
			historyDB = new HistoryDatabase();
			loadFromIntent();
			checkOnlineBook();
			// The wait indicator is delayed 700 ms so quick loads never show it, while recognition
			// is queued right away.
			this.handler.sendMessageDelayed(
					Message.obtain(this.handler, MSG_SHOW_WAIT, 0), 700L);
			this.handler.sendEmptyMessage(MSG_RECOGNIZE);
		}
	}

	@Override
	protected void onDestroy() {
		// Only the pending show-wait message is withdrawn, so the indicator cannot appear after
		// the screen is gone.
		if (this.handler != null) {
			this.handler.removeMessages(MSG_SHOW_WAIT);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		ratainSaveData = null;
		ratainSaveData = new RetainedState(myCompressFile, true, mIntent,
				mNeedPlay, mNoJumpAdjust);
		return ratainSaveData;
	}

	/**
	 * Default hook for subclasses. MessageHandler interprets the return value as described there.
	 */
	protected boolean initialize() throws Exception {
		return true;
	}

	protected void recognizeFile() {
		// Extras are re-read from the current Intent here, which overrides any bundle restored in
		// onCreate.
		mBundle = getIntent().getExtras();
		if (mBundle != null) {
			path = mBundle.getString(KEY_ABSOLUTE_PATH);
			realPath = path;
			from = mBundle.getString("from");
		}
		// Falls back to the data URI path. A URI with no path yields an empty string rather than
		// null.
		if (path == null) {
			if (getIntent().getData() != null) {
				path = getIntent().getData().getPath();
				if (path == null) {
					path = "";
				}
				realPath = path;
			}
		}
		// The extension is the suffix from the last dot, e.g. "/a/b.Epub" gives ".epub". A name
		// with no dot keeps the previous value. Books reached from zone chapters are always forced
		// to ".txt".
		if (TextUtils.isEmpty(extension) && path != null) {
			int index = path.lastIndexOf('.');
			extension = index >= 0 ? path.toLowerCase(Locale.getDefault())
					.substring(index) : extension;
			if (isFromZoneChapter()) {
				extension = ".txt";
			}
		}
		if (path == null) {
			// With neither an extra nor a URI path, the full data string becomes both path and
			// realPath.
			path = getIntent().getDataString();
			realPath = path;
		} else if (isType(R.array.fileEndingText)) {
			realPath = path;
		} else if (isType(R.array.fileEndingHTML)) {
			realPath = path;
		} else if (isType(".chm")) {
			try {
				chmParser = ChmParser.parse(path);
				if (chmParser == null) {
					errorHandler.sendEmptyMessage(ERROR_CHM_PARSER);
					finish();
					return;
				}

				HistoryDatabase db = new HistoryDatabase();
				db.openDatabase();
				try {
					// The history database decides whether this CHM is shown in image mode. A
					// lookup failure is only logged and parsing continues.
					if (db.isImageMode(path)) {
						String[] fileEndings = getResources().getStringArray(
								R.array.fileEndingImage);
						chmParser.setImageEndings(fileEndings);
					}
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					db.close();
				}

				adapter = ChmAdapterCache.getAdapter(chmParser);
				// getChapterIndex may read history by realPath, which at this point still equals
				// path.
				chapterIndex = getChapterIndex();
				currentChapterIndex = chapterIndex;

				TocEntry entry = adapter.getItemAt(chapterIndex);
				if (entry != null) {
					chapterName = entry.getName();
					String local = entry.getLocal();
					if (TextUtils.isEmpty(local)) {
						realPath = path;
					} else {
						// CHM local names can use backslashes, and extraction expects forward
						// slashes.
						local = local.replace('\\', '/');
						realPath = chmParser.extract(local);
					}
				} else {
					realPath = path;
				}
			} catch (Exception e) {
				Logger.error(e);
				errorHandler.sendEmptyMessage(ERROR_CHM_PARSER);
				return;
			}
		} else if (isType(".zip")) {
			// A cached extraction is reused when it already exists. Otherwise the entry is
			// extracted by name when no chapter index is known, or by index when one is.
			String extractFile = ZipCompressFile.getZipCacheFile(path, chapterName);
			if (!new File(extractFile).exists()) {
				ZipCompressFile zipFile = (ZipCompressFile) myCompressFile
						.getCompressFile(path);
				try {
					if (currentChapterIndex == -1) {
						zipFile.extractNamedEntry(chapterName, extractFile);
					} else {
						zipFile.extractIndexedEntry(chapterName, extractFile,
								currentChapterIndex);
					}
				} catch (IOException e) {
					Logger.error(e);
					errorHandler.sendEmptyMessage(ERROR_UNZIP);
					finish();
					return;
				}
			}
			realPath = extractFile;
		} else if (isType(".rar")) {
			// RAR entries are located through compressFileAbsolutePath, not path, and are
			// extracted on every call. A false result is treated as failure.
			String extractFile = RarCompressFile.getRarCacheFile(
					compressFileAbsolutePath, chapterName);
			try {
				RarCompressFile rarFile = (RarCompressFile) myCompressFile
						.getCompressFile(compressFileAbsolutePath);
				if (!rarFile.extractEntry(chapterName, extractFile, false)) {
					errorHandler.sendEmptyMessage(ERROR_UNZIP);
					finish();
					return;
				}
			} catch (Exception e) {
				Logger.error(e);
				errorHandler.sendEmptyMessage(ERROR_UNZIP);
				finish();
				return;
			}
			realPath = extractFile;
		} else if (isType(".umd")) {
			// The file name without its extension becomes a text file under temp, e.g.
			// "/books/abc.umd" gives "temp/abc.txt". If PathUtil returns null, the relative name
			// itself is used.
			String split = path.substring(path.lastIndexOf("/") + 1,
					path.lastIndexOf("."));
			String tempFile = RELATIVE_PATH_TEMPORARY + split + ".txt";
			String local = PathUtil.getReadablePath(tempFile);
			realPath = (local == null) ? tempFile : local;
		} else if (isType(".epub")) {
			try {
				epubParser = EpubBook2.parse(path);
				// The EPUB chapter comes from the Intent, defaulting to the first. The rendered
				// file is the chapter href inside the book's extraction directory under temp.
				chapterIndex = getIntent().getIntExtra(KEY_CHAPTER_INDEX, 0);
				currentChapterIndex = chapterIndex;
				EpubChapter chapter = epubParser.getChapter(chapterIndex);
				chapterName = chapter.getTitle();
				String tempFile = "temp/" + epubParser.getExtractDir()
						+ chapter.getHref();
				realPath = PathUtil.resolvePath(tempFile);
			} catch (Exception e) {
				// The shared lastPath is cleared on failure before the error message is posted.
				ViewerActivity.lastPath = null;
				Logger.error(e);
				errorHandler.sendEmptyMessage(ERROR_EPUB_PARSER);
				return;
			}
		}
		// Neighbours are computed only after a path has been found.
		if (path != null)
			judgeNextAndPrev(true);
	}

	/**
	 * The index comes from the Intent, then from history, then defaults to 0. It then moves
	 * forward to the first TOC entry that has a page. Example: start 2, entries 2 and 3 have null
	 * local, entry 4 has one, so 4 is returned. If no later entry has a page, the starting index
	 * is returned.
	 */
	private int getChapterIndex() {
		int index = getIntent().getIntExtra(KEY_CHAPTER_INDEX, -1);
		if (index < 0) {
			ReadHistory lastHistory = getHistory();
			if (lastHistory != null) {
				index = lastHistory.getChapterIndex();
			}
		}
		if (index < 0) {
			index = 0;
		}
		int start = index;
		while (start < adapter.getCount()) {
			TocEntry entry = adapter.getItemAt(start);
			if (entry.getLocal() != null) {
				return start;
			}
			start++;
		}
		return index;
	}

	/**
	 * Exact match against extension, so the argument must include the dot, e.g. ".zip".
	 */
	public boolean isType(String s) {
		return extension.equals(s);
	}

	/**
	 * Matches the current extension against a string-array resource of endings.
	 */
	protected boolean isType(int fileEndingId) {
		return isType(extension, fileEndingId);
	}

	/**
	 * Suffix matching against the resource is delegated to AppUtils.
	 */
	protected boolean isType(String path, int fileEndingId) {
		return AppUtils.endsWithAnySuffix(path, fileEndingId);
	}

	/**
	 * True as soon as any of the given resources matches.
	 */
	private boolean isType(String path, int[] fileEndings) {
		boolean result = false;
		for (int i = 0; i < fileEndings.length; i++) {
			if (isType(path, fileEndings[i])) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Records an image opened outside the reader. The older row is removed for the whole book when
	 * no chapter is given, or for the chapter otherwise. The new row has offset -1 and 0 percent.
	 */
	protected void addHistory(String path, String chapterName) {
		this.historyDB.openDatabase();
		ReadHistory bookmark = new ReadHistory();
		bookmark.setBookName(path);
		if (chapterName == null) {
			this.historyDB.markHistoryDeleted(path);
		} else {
			this.historyDB.markChapterHistoryDeleted(path, this.chapterName);
		}
		bookmark.setMarkExcursion(-1L);
		bookmark.setSummary("");
		bookmark.setPercentum(0);
		bookmark.setTime(System.currentTimeMillis());
		bookmark.setSectOffset(0);
		bookmark.setChapterName(chapterName);
		this.historyDB.saveBookmark(bookmark);
		this.historyDB.close();
	}

	protected synchronized void addHistory(String text, long offset,
			float progress, int sectOffset) {
		// The else branch runs only for a zip or rar whose current chapterName has an image
		// ending. Every other case writes a full history row.
		if ((!isType(".zip")) && (!isType(".rar"))
				|| (!isType(this.chapterName, R.array.fileEndingImage))) {
			this.historyDB.openDatabase();
			try {
				String from = null;
				// Nothing is saved when the Intent carries no extras.
				if (getIntent() != null && getIntent().getExtras() != null) {
					from = getIntent().getExtras().getString("from");

					// For the listed types, the book-level row is replaced. Text opened from
					// online chapters also drops the site/book rows and the per-chapter records.
					// Other types replace only the row for the current chapter.
					if (isType(R.array.fileEndingText)
							|| isType(R.array.fileEndingHTML)
							|| isType(".epub") || isType(".umd")
							|| isType(".zip") || isType(".rar")
							|| isType(".chm")) {
						this.historyDB.markHistoryDeleted(this.path);
						if (isType(R.array.fileEndingText)) {
							if (isFromZoneChapter()
									|| ((from != null) && from
											.equals("chapteractivity"))) {
								if ((this.bookID != null)
										&& (!this.bookID.equals(""))) {
									this.historyDB.markHistoryDeletedByType(this.siteFlag,
											this.siteID, this.bookID);
									this.historyDB.deleteChapterRecords(this.path);
								}
							}
						}
					} else {
						this.historyDB
								.markChapterHistoryDeleted(this.path, this.chapterName);
					}
					ReadHistory bookmark = new ReadHistory();
					bookmark.setBookName(this.path);
					bookmark.setMarkExcursion(offset);
					bookmark.setSummary(text);
					// Progress is truncated to a whole percent, e.g. 0.456 becomes 45.
					bookmark.setPercentum((int) (100.0F * progress));
					bookmark.setTime(System.currentTimeMillis());
					bookmark.setSectOffset(sectOffset);
					bookmark.setChapterIndex(this.currentChapterIndex);
					bookmark.setBookID(this.bookID);
					bookmark.setSiteID(this.siteID);
					bookmark.setSiteFlag(this.siteFlag);
					// The stored URL is the cleaned form from deleteParams. When bookID is empty,
					// the book id is taken from that URL.
					String fullUrl = deleteParams(getIntent()
							.getStringExtra("key_primeval_url"));
					if ((bookmark.getBookID() == null)
							|| (bookmark.getBookID().equals(""))) {
						bookmark.setBookID(getBookId(fullUrl));
					}
					bookmark.setChapterURL(fullUrl);
					// The type is -1 for no URL or an unrecognised one, 0 for readonline or
					// listenonline, 1 for readcomic, 2 for readbook or listenbook, and 3 for
					// readmag. The checks run in that order and are case-sensitive.
					if (fullUrl == null || fullUrl.equals("")) {
						bookmark.setType(-1);
					} else {
						if (fullUrl.contains("ndaction:readonline")
								|| fullUrl.contains("ndaction:listenonline")) {
							bookmark.setType(0);
						} else if (fullUrl.contains("ndaction:readcomic")) {
							bookmark.setType(1);
						} else if (fullUrl.contains("ndaction:readbook")
								|| fullUrl.contains("ndaction:listenbook")) {
							bookmark.setType(2);
						} else if (fullUrl.contains("ndaction:readmag")) {
							bookmark.setType(3);
						} else {
							bookmark.setType(-1);
						}
					}
					bookmark.setNewUpdate(1);
					bookmark.setOffset(this.actualOffset);
					// Text and HTML rows are named by the file name after the last '/'. UMD looks
					// up the chapter at the absolute offset offset + sectOffset. Every other type
					// uses chapterName.
					if (isType(R.array.fileEndingText)
							|| isType(R.array.fileEndingHTML)) {
						bookmark.setChapterName(this.path
								.substring(this.path.lastIndexOf('/') + 1));
					} else {
						if (isType(".umd")) {
							bookmark.setChapterName(UMDContents.getChapterName(offset
									+ sectOffset));
						} else {
							bookmark.setChapterName(this.chapterName);
						}
					}

					this.historyDB.saveBookmark(bookmark);
					// Online-chapter reads also get a per-chapter record in addition to the book
					// row.
					if (isFromZoneChapter()
							|| ((from != null) && from
									.equals("chapteractivity"))) {
						this.historyDB.saveChapterRecord(bookmark);
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				this.historyDB.close();
			}

		} else {
			// Image entry inside an archive: only the read progress for that entry is updated,
			// keyed by the archive path.
			HistoryDatabase db = new HistoryDatabase();
			db.openDatabase();
			db.updateReadProgress(compressFileAbsolutePath, chapterName,
					chapterIndex, 0);
			db.close();
		}
	}

	/**
	 * Saves the subclass's current position. Any exception is logged as a warning, so a failed
	 * save never interrupts the caller.
	 */
	protected void addHistory() {
		try {
			ReadPosition pos = getPosition();
			if (pos != null) {
				addHistory(pos.path, pos.offset, pos.progress, pos.state);
				Logger.info("history: " + pos.offset + " ," + pos.state);
			}
		} catch (Exception e) {
			Logger.warn(e);
		}
	}

	/**
	 * Empty hook; jumpPrev calls it where jumpNext calls addHistory.
	 */
	protected void saveHistory(boolean goNext) {
	}

	/**
	 * Looks up by realPath, i.e. the rendered file. The database is closed even if the query
	 * throws.
	 */
	protected ReadHistory getHistory() {
		this.historyDB.openDatabase();
		try {
			return this.historyDB.getBookmarkByPath(realPath);
		} finally {
			this.historyDB.close();
		}
	}

	/**
	 * Builds a bookmark the same way history rows are built. It refuses duplicates with a toast
	 * and returns false. Only after a successful insert is the bookmark passed to drawHelper. Only
	 * Resources.NotFoundException is caught; the database is closed in every case.
	 */
	protected boolean addBookMark(String text, long offset, float progress,
			int sectOffset) {
		boolean result = false;
		BookmarkDb bookmarkDb = new BookmarkDb();
		Bookmark bookmark = new Bookmark();
		bookmark.setMarkExcursion(offset);
		bookmark.setSummary(text);
		bookmark.setPercentum((int) (100 * progress));
		bookmark.setTime(System.currentTimeMillis());
		bookmark.setSectOffset(sectOffset);
		bookmark.setBookID(bookID);
		String fullUrl = deleteParams(getIntent().getStringExtra(
				"key_primeval_url"));
		if ((bookmark.getBookID() == null) || (bookmark.getBookID().equals(""))) {
			bookmark.setBookID(getBookId(fullUrl));
		}
		bookmark.setChapterURL(fullUrl);
		int signOfBookType = -1;
		if (fullUrl != null && !fullUrl.equals("")) {
			if (fullUrl.contains("ndaction:readonline")
					|| fullUrl.contains("ndaction:listenonline")) {
				signOfBookType = 0;
			} else if (fullUrl.contains("ndaction:readcomic")){
				signOfBookType = 1;
			} else if (fullUrl.contains("ndaction:readbook")
					|| fullUrl.contains("ndaction:listenbook")) {
				signOfBookType = 2;
			} else if (fullUrl.contains("ndaction:readmag")) {
				signOfBookType = 3;
			}
		}
		bookmark.setType(signOfBookType);
		bookmark.setNewUpdate(1);
		bookmark.setOffset(this.actualOffset);
		String bPath;
		// CHM, EPUB, exact ".txt" and zip bookmarks record currentChapterIndex. A ".txt" bookmark
		// is named by its file name, and every other type uses chapterName.
		if (isType(".chm")) {
			bPath = this.path;
			bookmark.setChapterIndex(this.currentChapterIndex);
			bookmark.setChapterName(this.chapterName);
		} else if (isType(".epub")) {
			bPath = this.path;
			bookmark.setChapterIndex(this.currentChapterIndex);
			bookmark.setChapterName(this.chapterName);
		} else {
			bPath = this.path;
			if (isType(".txt")) {
				bookmark.setChapterIndex(this.currentChapterIndex);
				bookmark.setChapterName(this.path.substring(this.path.lastIndexOf('/') + 1));
			} else {
				bookmark.setChapterName(this.chapterName);
			}
			if (isType(".zip")) {
				bookmark.setChapterIndex(this.currentChapterIndex);
			}
		}
		bookmark.setBookName(bPath);
		try {
			bookmarkDb.openDatabase();
			// A bookmark with a chapter URL is checked against online bookmarks by book id.
			// Without a URL it is checked against local bookmarks by path.
			if ((bookmark.getChapterURL() != null) && (!bookmark.getChapterURL().equals(""))) {
				if (bookmarkDb.hasOnlineBookmark(bookmark.getBookID(),
						bookmark.getChapterIndex(), bookmark.getChapterName(),
						bookmark.getMarkExcursion(), bookmark.getSectOffset(),
						bookmark.getOffset())) {
					Toast t = Toast.makeText(this,
							R.string.textBrowser_label_bookMarkExistAlready,
							Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return false;
				}
			} else if (bookmarkDb.hasLocalBookmark(bPath, bookmark.getBookID(),
					bookmark.getChapterIndex(), bookmark.getChapterName(),
					bookmark.getMarkExcursion(), bookmark.getSectOffset(),
					bookmark.getOffset())) {
				Toast t = Toast.makeText(this,
						R.string.textBrowser_label_bookMarkExistAlready,
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return false;
			}
			if (bookmarkDb.addBookmark(bookmark)) {
				result = true;
				Toast t = Toast.makeText(this,
						R.string.textBrowser_label_addSuccess,
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {
				Toast t = Toast.makeText(this, R.string.textBrowser_label_addFail,
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		} catch (Resources.NotFoundException e) {
			Logger.error(e);
		} finally {
			bookmarkDb.closeDatabase();
		}
		if (result)
			this.drawHelper.addBookmark(bookmark);
		return result;
	}

	/**
	 * All four neighbour fields are cleared first, so values from an earlier chapter never
	 * survive. Online zone chapters get no neighbours here.
	 */
	private void judgeNextAndPrev(boolean first) {
		try {
			this.prevFile = null;
			this.nextFile = null;
			this.nextChapter = null;
			this.preChapter = null;
			if (isFromZoneChapter())
				return;
			String filePath;
			if (isType(R.array.fileEndingText)
					|| isType(R.array.fileEndingHTML)) {
				// Prefers the "fileList" passed by the previous screen. Otherwise it lists files
				// in the same directory whose lower-cased names match text or HTML endings, sorted
				// with PinyinComparator.
				flist = mBundle.getStringArrayList("fileList");
				if (flist == null) {
					File listFile = new File(path);
					FileFilter filter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							boolean result = false;
							if (pathname.isFile()) {
								String fileName = pathname.getName()
										.toLowerCase(Locale.getDefault());
								if (isType(fileName, new int[] {
										R.array.fileEndingText,
										R.array.fileEndingHTML })) {
									result = true;
								}
							}
							return result;
						}
					};
					File[] files = listFile.getParentFile().listFiles(filter);
					if (files == null || files.length == 0) {
						nextFile = null;
						prevFile = null;
					}
					Arrays.sort(files, new PinyinComparator());
					flist = new ArrayList<String>();
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						flist.add(file.getAbsolutePath());
					}
				}
				// The current file is found by exact path equality. Example: flist [a, b, c] with
				// path b gives prev a and next c. If the path is absent, both stay null.
				if (flist.size() <= 1) {
					nextFile = null;
					prevFile = null;
				} else {
					for (int i = 0; i < flist.size(); i++) {
						if (flist.get(i).equals(path)) {
							if (i == flist.size() - 1) {
								nextFile = null;
							} else {
								nextFile = new File(flist.get(i + 1));
							}
							if (i == 0) {
								prevFile = null;
							} else {
								prevFile = new File(flist.get(i - 1));
							}
						}
					}
				}
				this.nextChapter = null;
				this.preChapter = null;
			} else if (isType(".zip")) {
				// For zip, neighbours are entry names. A rebuilt list holds only text-ending
				// entries. Only preChapter and nextChapter are set, and the file fields stay null.
				flist = mBundle.getStringArrayList("fileList");
				if (flist == null) {
					ArrayList<ZipEntry> nameList = null;
					ZipCompressFile zipFile = (ZipCompressFile) myCompressFile
							.getCompressFile(path);
					try {
						nameList = zipFile.filterEntries(new ItemMatcher() {
							@Override
							public boolean matches(ZipEntry zipEntry) {
								String name = zipEntry.getName();
								
								return isType(name, R.array.fileEndingText);
							}
						});
					} catch (IOException e) {
						Logger.error(e);
					}
					Collections.sort(nameList, new PinyinComparator());
					flist = new ArrayList<String>();
					for (int i = 0; i < nameList.size(); i++) {
						flist.add(nameList.get(i).getName());
					}
				}
				for (int i = 0; i < flist.size(); i++) {
					if (chapterName.equals(flist.get(i))) {
						if (i == flist.size() - 1) {
							nextChapter = null;
						} else {
							nextChapter = flist.get(i + 1);
						}
						if (i == 0) {
							preChapter = null;
						} else {
							preChapter = flist.get(i - 1);
						}
					}
				}
				this.prevFile = null;
				this.nextFile = null;
			} else if (isType(".rar")) {
				// rar chapters have no neighbours to resolve here
			} else if (isType(".epub")) {
				// The range checks use chapterIndex ± 1, while the actual neighbour comes from the
				// parser's prevIndex and nextIndex. Neighbour files point into the same temp
				// extraction directory as realPath.
				if ((this.chapterIndex - 1 >= 0)
						&& (this.chapterIndex - 1 < this.epubParser.getChapterCount())) {
					int prevIndex = this.epubParser.prevIndex(this.chapterIndex);
					EpubChapter chapter = this.epubParser.getChapter(prevIndex);
					if (chapter != null) {
						this.preChapter = chapter.getHref();
						this.preChapterName = chapter.getTitle();
						filePath = RELATIVE_PATH_TEMPORARY + this.epubParser.getExtractDir()
								+ chapter.getHref();
						this.prevFile = new File(PathUtil
								.resolvePath(filePath));
					} else {
						this.prevFile = null;
					}
				}
				if ((this.chapterIndex + 1 >= 0)
						&& (this.chapterIndex + 1 < this.epubParser.getChapterCount())) {
					int nextIndex = this.epubParser.nextIndex(this.chapterIndex);
					EpubChapter chapter = this.epubParser.getChapter(nextIndex);
					if (chapter != null) {
						this.nextChapter = chapter.getHref();
						this.nextChapterName = chapter.getTitle();
						filePath = RELATIVE_PATH_TEMPORARY + this.epubParser.getExtractDir()
								+ chapter.getHref();
						this.nextFile = new File(PathUtil
								.resolvePath(filePath));
					} else {
						this.nextFile = null;
					}
				}
			} else if (isType(".chm")) {
				// Scans backward, then forward, for the nearest TOC entry with a page that
				// extracts. Example: chapterIndex 5, entry 4 has no page, entry 3 has one, so
				// prevChapterIndex is 3. A failed extraction is logged and the scan continues.
				this.prevFile = null;
				this.nextFile = null;
				if (this.adapter != null) {
					int count = this.adapter.getCount();
					int i = chapterIndex - 1;
					while ((i >= 0) && (i < count)) {
						TocEntry entry = this.adapter.getItemAt(i);
						if (entry != null) {
							String local = entry.getLocal();
							if (!TextUtils.isEmpty(local)) {
								try {
									local = local.replace('\\', '/');
									this.prevFile = new File(this.chmParser
											.extract(local));
									this.prevChapterIndex = i;
									break;
								} catch (Exception e) {
									Logger.error(e);
								}
							}
						}
						i--;
					}
					i = chapterIndex + 1;
					while ((i > 0) && (i < count)) {
						TocEntry entry = this.adapter.getItemAt(i);
						if (entry != null) {
							String local = entry.getLocal();
							if (!TextUtils.isEmpty(local)) {
								try {
									local = local.replace('\\', '/');
									this.nextFile = new File(this.chmParser
											.extract(local));
									this.nextChapterIndex = i;
									break;
								} catch (Exception e) {
									Logger.error(e);
								}
							}
						}
						i++;
					}
				}
			}
		} catch (Exception e) {
			// Any exception leaves whatever neighbours were already set when it was thrown.
			Logger.debug(e);
		}
	}

	/**
	 * CHM needs only nextFile. Every other type needs a nextFile or a nextChapter before a jump
	 * is allowed.
	 */
	protected boolean canJumpNext() {
		boolean result = true;
		if (isType(".chm")) {
			if (nextFile == null) {
				result = false;
			}
		} else {
			if (nextFile == null && nextChapter == null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * With no neighbour, the onBookEnd hook runs. Otherwise the current position is saved, the
	 * next chapter is started in a new screen, and this screen is finished (openEpub and openChm
	 * finish it themselves).
	 */
	protected boolean jumpNext(boolean autoPlayBook, int isAutoPlayBook) {
		boolean result = false;
		if (nextFile == null && nextChapter == null) {
			onBookEnd();
		} else {
			addHistory();
			BookShelf.resetFileState(nextFile);
			if (isType(".zip")) {
				// For a zip, this returns false when only nextFile is set. The position has
				// already been saved by then.
				if (this.nextChapter == null) {
					return result;
				}
				if (isType(this.nextChapter, R.array.fileEndingText)) {
					this.openText(path, nextChapter, autoPlayBook, 0,
							isAutoPlayBook);
				} else if (isType(this.nextChapter, R.array.fileEndingHTML)) {
					openHTML(path, nextChapter, autoPlayBook, 0, isAutoPlayBook);
				} else if (isType(this.nextChapter, R.array.fileEndingImage)) {
					this.openImage(path, nextChapter);
				}
				finish();
			} else if (isType(".epub")) {
				if (this.epubParser == null) {
					this.epubParser = EpubBook2.parse(path);
				}
				openEpub(epubParser.nextIndex(chapterIndex), autoPlayBook,
						JUMP_FLAG_JUMPNEXT, isAutoPlayBook);
			} else if (isType(".chm")) {
				openChm(nextChapterIndex, autoPlayBook, JUMP_FLAG_JUMPNEXT,
						isAutoPlayBook);
			} else {
				// Plain files open as text or HTML by their own suffix. A neighbour matching
				// neither opens nothing, yet the result is still true.
				if (isType(nextFile.getAbsolutePath(), R.array.fileEndingText)) {
					this.openText(nextFile.getAbsolutePath(), (String) null,
							autoPlayBook, 0, isAutoPlayBook);
					finish();
				} else if (isType(nextFile.getAbsolutePath(),
						R.array.fileEndingHTML)) {
					this.openHTML(nextFile.getAbsolutePath(), (String) null,
							autoPlayBook, 0, isAutoPlayBook);
					finish();
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Receives every code except MSG_INITIALIZE and MSG_RECOGNIZE, together with the message's obj
	 * and data bundle.
	 */
	protected abstract void handlerMessage(int what, Object obj,
			Bundle data);

	protected void showEnd() {

	}

	protected boolean isNeedShowJump() {
		// && binds tighter than ||, so the first test reads (no URL and ".txt") or HTML. The
		// result is true only for a type outside both lists, with no primeval URL and a
		// page-turning mode other than 1.
		boolean jumpState = true;
		if (TextUtils.isEmpty(getIntent().getStringExtra("key_primeval_url"))
				&& isType(".txt") || isType(path, R.array.fileEndingHTML)) {
			jumpState = false;
		} else if (this.settingContent.getPageTurningMode() == 1 || isType(".chm")
				|| isType(".zip") || isType(".epub") || isType(".rar")
				|| isType(".umd")
				|| !TextUtils.isEmpty(getIntent().getStringExtra("key_primeval_url"))) {
			jumpState = false;
		}
		return jumpState;
	}

	protected boolean canJumpPrev() {
		boolean result = true;
		if (isType(".chm")) {
			if (prevFile == null) {
				result = false;
			}
		} else {
			if (prevFile == null && preChapter == null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Mirrors jumpNext, but the previous chapter never auto-scrolls. EPUB and CHM forward the
	 * caller's jumpState, while text, HTML and zip pass 0. An unrecognised previous file returns
	 * false.
	 */
	protected boolean jumpPrev(int jumpState, int isAutoPlayBook) {
		boolean result = false;
		if (this.prevFile == null && this.preChapter == null) {
			Toast.makeText(this, R.string.textBrowser_label_isHead,
					Toast.LENGTH_SHORT).show();
		} else {
			saveHistory(true);
			BookShelf.resetFileState(prevFile);
			if (isType(".zip")) {
				if (this.preChapter == null) {
					return result;
				}
				if (isType(this.preChapter, R.array.fileEndingText)) {
					this.openText(path, preChapter, false, 0, isAutoPlayBook);
				} else if (isType(this.preChapter, R.array.fileEndingHTML)) {
					openHTML(path, preChapter, false, 0, isAutoPlayBook);
				} else if (isType(this.preChapter, R.array.fileEndingImage)) {
					this.openImage(path, preChapter);
				}
				finish();
			} else if (isType(".epub")) {
				if (this.epubParser == null) {
					this.epubParser = EpubBook2.parse(path);
				}
				openEpub(epubParser.prevIndex(chapterIndex), false, jumpState,
						isAutoPlayBook);
			} else if (isType(".chm")) {
				openChm(prevChapterIndex, false, jumpState, isAutoPlayBook);
			} else if (isType(prevFile.getAbsolutePath(), R.array.fileEndingText)) {
				this.openText(prevFile.getAbsolutePath(), (String) null, false,
						0, isAutoPlayBook);
				finish();
			} else if (isType(prevFile.getAbsolutePath(),
					R.array.fileEndingHTML)) {
				this.openHTML(prevFile.getAbsolutePath(), (String) null, false,
						0, isAutoPlayBook);
				finish();
			} else {
				return result;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Starts the text viewer with the position restored by getBundle. The caller decides whether
	 * to finish this screen.
	 */
	protected void openText(String path, String title, boolean autoPlayBook,
			int jumpState, int isAutoPlayBook) {
		Intent intent = new Intent(this, TextViewerActivity.class);
		intent.putExtras(getBundle(path, title));
		intent.putExtra("key_auto_scroll", autoPlayBook);
		intent.putExtra(KEY_AUTO_PLAYBOOK, isAutoPlayBook);
		intent.putExtra("key_jump_state", jumpState);
		startActivity(intent);
	}

	protected void openChm(int chapterIndex, boolean autoPlayBook,
			int jumpState, int isAutoPlayBook) {
		// Clears the shared page cache so the new screen paginates from scratch. Setting
		// isNeedSaveCache to false keeps this screen's cache from being written back. The chapter
		// opens at offset 0.
		BookCacheManager.getInstance().invalidateCurrent();
		isNeedSaveCache = false;
		Intent intent = new Intent(this, TextViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", "filebrowser");
		bundle.putString(KEY_ABSOLUTE_PATH, path);
		bundle.putInt("sectOffset", 0);
		bundle.putInt(KEY_CHAPTER_INDEX, chapterIndex);
		bundle.putBoolean(KEY_AUTO_SCROLL, autoPlayBook);
		bundle.putInt(KEY_AUTO_PLAYBOOK, isAutoPlayBook);
		bundle.putInt(KEY_JUMP_STATE, jumpState);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	protected void openEpub(int chapterIndex, boolean autoScroll,
			int jumpState, int isAutoPlayBook) {
		// Same flow as openChm, but keeps the original "from" value instead of "filebrowser".
		BookCacheManager.getInstance().invalidateCurrent();
		Intent intent = new Intent(this, TextViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", from);
		bundle.putString(KEY_ABSOLUTE_PATH, path);
		bundle.putInt("sectOffset", 0);
		bundle.putInt(KEY_CHAPTER_INDEX, chapterIndex);
		bundle.putBoolean(KEY_AUTO_SCROLL, autoScroll);
		bundle.putInt(KEY_AUTO_PLAYBOOK, isAutoPlayBook);
		bundle.putInt(KEY_JUMP_STATE, jumpState);
		intent.putExtras(bundle);
		startActivity(intent);
		isNeedSaveCache = false;
		finish();
	}

	protected void openHTML(String path, String title, boolean autoPlayBook,
			int jumpState, int isAutoPlayBook) {
		Intent intent = new Intent(this, TextViewerActivity.class);
		intent.putExtras(getBundle(path, title));
		intent.putExtra("key_auto_scroll", autoPlayBook);
		intent.putExtra(KEY_AUTO_PLAYBOOK, isAutoPlayBook);
		intent.putExtra(KEY_JUMP_STATE, jumpState);
		startActivity(intent);
	}

	/**
	 * Restores the saved position for the target. With a title it uses the chapter's history row,
	 * otherwise the book's. Columns 2 and 3 are copied as location and sectOffset. The cursor and
	 * database are closed before returning.
	 */
	protected Bundle getBundle(String path, String title) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ABSOLUTE_PATH, path);
		this.historyDB.openDatabase();
		if (this.flist != null) {
			bundle.putStringArrayList("fileList", this.flist);
		}
		if (isType(".epub") && this.cTilteList != null) {
			bundle.putStringArrayList("cTitleList", this.cTilteList);
		}
		Cursor cursor = null;
		if (title != null) {
			bundle.putString("chapterName", title);
			cursor = this.historyDB.queryChapterHistory(path, title);
		} else {
			cursor = this.historyDB.queryHistoryByPath(path);
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				bundle.putLong("location", cursor.getLong(2));
				bundle.putInt("sectOffset", cursor.getInt(3));
			}
			cursor.close();
		}
		this.historyDB.close();
		return bundle;
	}

	/**
	 * A null name means path is itself an image, handed to the system viewer. Otherwise the zip
	 * entry is extracted to the cache under temp/name first. An extraction failure only shows a
	 * toast and keeps this screen open.
	 */
	protected void openImage(String path, String name) {
		if (name == null) {
			addHistory(path, null);
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
			startActivity(intent);
			finish();
		} else {
			ZipCompressFile zipFile = (ZipCompressFile) myCompressFile
					.getCompressFile(path);
			try {
				zipFile.extractNamedEntryToCache(name, name);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.unzip_fail),
						Toast.LENGTH_LONG).show();
				return;
			}
			addHistory(path, name);

			Intent intent = new Intent("android.intent.action.VIEW");
			String tempPath = "temp/" + name;
			String localPath = PathUtil.getReadablePath(tempPath);
			if (localPath == null) {
				localPath = tempPath;
			}
			intent.setDataAndType(Uri.fromFile(new File(localPath)), "image/*");
			startActivity(intent);
			finish();
		}
	}

	protected void showSetting() {
		Intent intent = new Intent(this, SettingEx.class);
		// setCurrentOffset runs first so a subclass can record its position before the settings
		// screen opens.
		setCurrentOffset();
		intent.putExtra(KEY_ABSOLUTE_PATH, this.path);
		intent.putExtra(KEY_REAL_PATH, this.realPath);
		startActivityForResult(intent, JUMP_TO_SETTING);
	}

	protected boolean jumpable() {
		return false;
	}

	protected void setCurrentOffset() {
	}

	/**
	 * Opens the archive entry named by tempFilePath. Zip keeps only the last path segment as the
	 * chapter name, e.g. "dir/ch1.txt" gives "ch1.txt", while rar keeps the full entry path. The
	 * wait indicator is hidden in every case, including when no type matches.
	 */
	protected void openCompressFile(boolean autoScroll, int jumpState,
			int isAutoPlayBook) {
		if (compressFileAbsolutePath == null) {
			return;
		}
		if (tempFilePath != null) {
			if (compressFileAbsolutePath.endsWith(".zip")) {
				chapterName = tempFilePath.substring(tempFilePath
						.lastIndexOf('/') + 1);
			} else {
				chapterName = tempFilePath;
			}
			if (isType(tempFilePath, R.array.fileEndingText)) {
				Intent intent = new Intent(this, TextViewerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("from", "RARBrowser");
				bundle.putBoolean("key_auto_scroll", autoScroll);
				bundle.putInt("key_auto_playbook", isAutoPlayBook);
				bundle.putInt("key_jump_state", jumpState);
				bundle.putString(KEY_ABSOLUTE_PATH, compressFileAbsolutePath);

				bundle.putString("chapterName", chapterName);
				// The saved chapter position is restored only for a manual open, i.e. neither
				// auto-scroll nor auto-play.
				if ((isAutoPlayBook == 0) && (!autoScroll)
						&& (chapterName != null)) {

					HistoryDatabase myHistoryDB = new HistoryDatabase();
					myHistoryDB.openDatabase();
					Cursor cursor = myHistoryDB.queryChapterHistory(
							compressFileAbsolutePath, chapterName);
					if ((cursor != null) && (cursor.getCount() > 0)) {
						cursor.moveToFirst();
						bundle.putLong("location", cursor.getLong(2));
						bundle.putInt("sectOffset", cursor.getInt(3));
						cursor.close();
					} else if (cursor != null) {
						cursor.close();
					}
					myHistoryDB.close();
				}
				bundle.putStringArrayList("filePathList", compressFilePathList);
				bundle.putInt("filePosition", currentPosition);
				bundle.putString("compressFileAbsolutePath",
						compressFileAbsolutePath);
				bundle.putStringArrayList("fileList", flist);
				bundle.putInt(KEY_CHAPTER_INDEX, chapterIndex);
				bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);

				intent.putExtras(bundle);
				startActivityForResult(intent, 1000);
			} else if (isType(tempFilePath, R.array.fileEndingHTML)) {
				Intent intent = new Intent(this, TextViewerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("from", "RARBrowser");
				bundle.putBoolean("key_auto_scroll", autoScroll);
				bundle.putInt("key_auto_playbook", isAutoPlayBook);
				bundle.putInt("key_jump_state", jumpState);
				bundle.putString(KEY_ABSOLUTE_PATH, compressFileAbsolutePath);
				bundle.putString("chapterName", chapterName);

				if (chapterName != null) {
					try {
						// An HTML entry gets a fresh history row with zero offsets before it
						// opens.
						historyDB.openDatabase();
						historyDB.saveHistory(compressFileAbsolutePath, "", 0L,
								0, 0L, 0, 0, chapterName);
					} catch (Exception e) {
						Logger.error(e);
					} finally {
						historyDB.close();
					}
				}
				bundle.putStringArrayList("filePathList", compressFilePathList);
				bundle.putInt("filePosition", currentPosition);
				bundle.putString("compressFileAbsolutePath",
						compressFileAbsolutePath);
				bundle.putStringArrayList("fileList", flist);
				bundle.putInt(KEY_CHAPTER_INDEX, chapterIndex);
				bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);

				intent.putExtras(bundle);
				startActivityForResult(intent, 1000);
			} else if (isType(tempFilePath, R.array.fileEndingImage)) {
				String filePath = compressFilePathList.get(currentPosition);
				String extractedPath = null;
				int fileIndex = -1;
				// Zip images are extracted by the numeric id stored at the same position in
				// compressEntryIdList. RAR images are extracted by name, with backslashes turned
				// into the platform separator, e.g. "img\p1.jpg" becomes "/temp/img/p1.jpg".
				if (compressFileAbsolutePath.endsWith(".zip")) {
					fileIndex = Integer
							.parseInt(compressEntryIdList.get(currentPosition));
					ZipCompressFile zipFile = (ZipCompressFile) myCompressFile
							.getCompressFile(compressFileAbsolutePath);
					try {
						zipFile.extractIndexedEntryToCache(filePath, filePath, fileIndex);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.unzip_fail),
								Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					String tempPath = "/temp/"
							+ compressFilePathList.get(currentPosition);
					extractedPath = PathUtil.getReadablePath(tempPath);
				} else {
					try {
						myCompressFile.getCompressFile(compressFileAbsolutePath)
								.extractEntry(filePath, false);
					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.unzip_fail),
								Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					String tempPath = "/temp/"
							+ filePath.replace("\\", File.separator);
					extractedPath = PathUtil.resolvePath(tempPath);
				}
				Intent intent = new Intent(getBaseContext(), VipImage.class);
				Bundle bundle = new Bundle();
				bundle.putString(KEY_ABSOLUTE_PATH, extractedPath);
				bundle.putString("from", "RARBrowser");
				bundle.putStringArrayList("filePathList", compressFilePathList);
				bundle.putInt("filePosition", currentPosition);
				bundle.putInt(KEY_CHAPTER_INDEX, fileIndex);
				bundle.putString("chapterName", tempFilePath);
				bundle.putString("compressFileAbsolutePath",
						compressFileAbsolutePath);
				bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
				bundle.putStringArrayList("fileList", flist);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1000);
			}
		}
		hideWaiting();
	}

	protected boolean isFromZoneChapter() {
		return isFromZoneChapter;
	}

	/**
	 * Null or empty gives "". When a '(' appears after position 0 and a ')' follows it, only the
	 * text inside is cleaned and re-wrapped in quotes: "act(x)" becomes "act('" + cleaned x +
	 * "')". With no '(' or one at position 0, the whole string is cleaned. An unmatched '(' leaves
	 * the string unchanged.
	 */
	protected String deleteParams(String url) {
		if ((url != null) && (!url.equals(""))) {
			int start = url.indexOf('(');
			if (start > 0) {
				int end = url.lastIndexOf(')');
				if (end > start) {
					String prefix = url.substring(0, start).trim();
					url = prefix
							+ "('"
							+ UrlUtils.removeCommonParams(url.substring(start + 1, end)
									.trim()) + "')";
				}
			} else {
				url = UrlUtils.removeCommonParams(url);
			}
		} else {
			url = "";
		}
		return url;
	}

	/**
	 * An action string is first reduced to its inner URL. The URL is then split on '&', and the
	 * first segment starting with "bookid=" in any case wins, e.g. "a=1&BookId=77" gives "77". The
	 * result is "" when there is no match.
	 */
	protected String getBookId(String url) {
		if ((url != null) && (!url.equals(""))) {
			BaseNdAction.ActionRequest actionRequest = BaseNdAction.ActionRequest.parse(url);
			if (actionRequest != null) {
				url = actionRequest.getUrl();
			}
			String[] seg = url.split("&");
			for (int i = 0; i < seg.length; i++) {
				String address = seg[i].toLowerCase(Locale.getDefault());
				if (address.startsWith("bookid=")) {
					return seg[i].substring("bookid=".length());
				}
			}
		}
		return "";
	}

	/**
	 * Only online books, i.e. a zone chapter with siteFlag 1 or a readonline/listenonline URL,
	 * load through the shared chapter loader. Every other book returns null. A toast is allowed
	 * only for a same-chapter reload.
	 */
	protected ChapterInfo2 refreshChapterInfo(int move, boolean isGetNext,
			boolean dropCurChapter, boolean needToast, boolean isAutoScroll,
			boolean isAutoPlay) {
		String url;
		ChapterInfo2 chapterInfo;
		if (onLineTitleList == null) {
			onLineTitleList = new ArrayList<String>();
		}
		chapterInfo = null;
		url = getIntent()
				.getStringExtra("key_primeval_url");
		if ((isFromZoneChapter() && (siteFlag == 1))
				|| ((url != null) && ((url.toLowerCase(Locale.getDefault()).contains("ndaction:readonline"))
						|| url.toLowerCase(Locale.getDefault())
								.contains("ndaction:listenonline")))) {
			setRODownloadUtil();
			switch (move) {
			case JUMP_FLAG_JUMPPRE:
			case JUMP_FLAG_JUMPPRE_HEAD: {
				chapterInfo = downloadUtil.loadChapter(this, this, chapterIndex - 1,
						false, siteFlag, isGetNext, dropCurChapter, false,
						isAutoScroll, isAutoPlay);
				break;
			}
			case JUMP_FLAG_JUMPNEXT: {
				chapterInfo = downloadUtil.loadChapter(this, this, chapterIndex + 1,
						false, siteFlag, isGetNext, dropCurChapter, false,
						isAutoScroll, isAutoPlay);
				break;
			}
			case JUMP_FLAG_NOJUMP: {
				chapterInfo = downloadUtil.loadChapter(this, this, chapterIndex,
						false, siteFlag, isGetNext, dropCurChapter, needToast,
						isAutoScroll, isAutoPlay);
				break;
			}
			default:
				break;
			}
			// Once the loader reports the whole book as available, the book record is saved to the
			// cache.
			if (isFull()) {
				BookCacheUtil.saveBook(getNdlInfo(), true);
			}
			if (downloadUtil != null) {
				ChapterItem[] chapters = downloadUtil.getPages();
				// The title list is replaced only when the loader returns pages, so an empty
				// result keeps the previous titles.
				if ((chapters != null) && (chapters.length > 0)) {
					onLineTitleList.clear();
					for (ChapterItem chapter : chapters) {
						onLineTitleList.add(chapter.getChapterName());
					}
				}
			}
		}
		return chapterInfo;
	}

	/**
	 * Without a loader, the answer comes from drawHelper's paging state. With neither a loader nor
	 * drawHelper, the result is true.
	 */
	protected boolean isFull() {
		boolean isFull = true;
		if (downloadUtil == null) {
			if (drawHelper != null) {
				isFull = drawHelper.isPagingEnabled();
			}
		} else {
			isFull = downloadUtil.isCompleted();
		}
		return isFull;
	}

	/**
	 * The loader from ChapterPageLoader.getInstance() is reused when present. It is rebuilt
	 * whenever its book id differs from bookID, so a loader left over from another book is never
	 * used.
	 */
	protected void setRODownloadUtil() {
		downloadUtil = ChapterPageLoader.getInstance();
		if (downloadUtil == null) {
			// The book's "info" file sits in the same directory as path, e.g. "/a/b/3.txt" gives
			// "/a/b/info". The URL comes from the action request, else from that file's local path
			// when bookID is set, else it is empty.
			File infoFile = new File(path.substring(0,
					path.lastIndexOf('/') + 1) + "info");
			DownloadBookInfo bookInfo = DownloadBookInfo
					.loadFromFile(infoFile);
			String bookName = AppUtils.getBookName(deleteParams(getIntent()
					.getStringExtra("key_primeval_url")));

			BaseNdAction.ActionRequest actionRequest = BaseNdAction.ActionRequest
					.parse(getIntent().getStringExtra("key_primeval_url"));
			String book = this.bookID;
			String url = "";
			if (actionRequest == null) {
				if (this.bookID == null) {
					url = "";
				} else {
					url = bookInfo.getLocalPath();
				}
			} else {
				url = actionRequest.getUrl();
			}
			String site = this.siteID;
			if (TextUtils.isEmpty(bookName)) {
				if (bookInfo == null) {
					bookName = "";
				} else {
					bookName = bookInfo.getBookName();
				}
			}
			downloadUtil = ChapterPageLoader.create(book, url, site, bookName);
			downloadUtil.setCurrentIndex(chapterIndex);
		}
		// A leftover loader for another book, or one without an id, is replaced using the current
		// Intent's URL.
		String curBookId = downloadUtil.getBookId();
		if ((curBookId == null) || (!curBookId.equals(bookID))) {
			String bookName = AppUtils.getBookName(deleteParams(getIntent()
					.getStringExtra("key_primeval_url")));
			BaseNdAction.ActionRequest actionRequest = BaseNdAction.ActionRequest.parse(getIntent().getStringExtra("key_primeval_url"));
			String url = "";
			if (actionRequest != null) {
				url = actionRequest.getUrl();
			}
			downloadUtil = ChapterPageLoader.create(bookID, url,
					siteID, bookName);
			downloadUtil.setCurrentIndex(chapterIndex);
		}
	}

	/**
	 * Reads ids and the total count from downloadUtil, so setRODownloadUtil must have run first,
	 * as it does in refreshChapterInfo.
	 */
	protected BookRecord getNdlInfo() {
		BookRecord info = new BookRecord(null, downloadUtil.getBookId(),
				downloadUtil.getSiteId(), 5,
				BookArchive.getTodayStartSeconds(),
				getIntent().getStringExtra("key_primeval_url"), false,
				downloadUtil.getTotalCount(), 0, "");
		return info;
	}

	protected void onBookEnd() {
	}

	@Override
	public Intent getIntent() {
		if (mIntent != null) {
			return mIntent;
		} else {
			return super.getIntent();
		}
	}

	/**
	 * Reuses this screen for a new request. It swaps in the Intent, reloads the same fields as
	 * loadFromIntent from the new extras, re-derives extension, and queues the wait and
	 * recognition messages. recognizeFile keeps a non-empty extension, so the value set here picks
	 * the branch.
	 */
	public void onNewStart(Bundle bundle, Intent intent) {
		mIntent = intent;
		mBundle = getIntent().getExtras();
		if (mBundle != null) {
			path = mBundle.getString(KEY_ABSOLUTE_PATH);
			chapterName = mBundle.getString("chapterName");
			isPurchaseHint = mBundle.getBoolean(KEY_PURCHASE_HINT);
			destineRelativeDirectory = getIntent().getStringExtra(
					"code_destine_relative_directory");
			entity = getIntent().getParcelableExtra("code_payment_entity");
			des = getIntent().getStringExtra("code_des");
			magazineIndexPath = getIntent().getStringExtra(
					"code_magazine_index_path");
			magazineId = mBundle.getLong("magazineId");
			magazineName = mBundle.getString("magazineName");
			compressFilePathList = mBundle.getStringArrayList("filePathList");
			currentPosition = mBundle.getInt("filePosition");
			compressFileAbsolutePath = mBundle
					.getString("compressFileAbsolutePath");
			compressEntryIdList = mBundle.getStringArrayList("compressEntryIdList");
			chapterURL = mBundle.getString("key_primeval_url");
			from = mBundle.getString("from");
			actualOffset = mBundle.getInt("actualOffset");
		}
		if (path == null) {
			if (getIntent().getData() != null) {
				path = getIntent().getData().getPath();
			}
		}
		int index = path.lastIndexOf('.');
		extension = (index >= 0) ? path.toLowerCase(Locale.getDefault())
				.substring(index) : extension;
		handler.sendMessageDelayed(
				Message.obtain(handler, MSG_SHOW_WAIT, 0), 700);
		handler.sendEmptyMessage(ViewerActivity.MSG_RECOGNIZE);
	}

	protected void prepare() {
	}

	public static final int BOOK_PLAY_STATE_NONE = 0;

	public static final int BOOK_PLAY_STATE_PLAYING = 1;

	public static final int BOOK_PLAY_STATE_PLAYING_BLACK = 2;

	/**
	 * Static and shared by every instance. recognizeFile clears it when EPUB parsing fails.
	 */
	public static String lastPath;

	/**
	 * Several of these keys also appear above as literals ("sectOffset", "location",
	 * "chapterName", "key_entity", "code_des"), so a key change must be made in both places.
	 */
	public static final String KEY_CREATE_NDL = "key_create_ndl";

	public static final String KEY_OFFSET = "sectOffset";

	public static final String KEY_ACTUAL_OFFSET = "actualOffset";

	public static final String KEY_TOTAL_OFFSET = "location";

	public static final String KEY_CHAPTER_NAME = "chapterName";

	public static final String CODE_PAYMENT_ENTITY = "code_payment_entity";

	public static final String CODE_PAYMENT_DESCRIPTION = "code_des";

	final static public String KEY_ENTITY = "key_entity";

	public static final String CODE_MAGAZINE_INDEX_PATH = "code_magazine_index_path";

	public static final String CODE_DESTINE_RELATIVE_DIRECTORY = "code_destine_relative_directory";

	public static final String KEY_CODE_BUNDLE = "bundle";

	public static final String ONLINE_LAND_READ = "online_land_space";

	public static final String KEY_PURCHASE_HINT = "key_purchase_hint";

	/**
	 * Message codes for errorHandler, each mapped to its own toast before the screen closes.
	 */
	public static final int ERROR_UNZIP = -1;

	public static final int ERROR_EPUB_PARSER = -2;

	public static final int ERROR_CHM_PARSER = -3;

	public static final String KEY_MAGAZINE_NAME = "magazineName";
	public static final String KEY_MAGAZINE_ID = "magazineId";

	public static final int JUMP_TO_OTHER_CHAPTER = 1654;
	/**
	 * Request code used by showSetting.
	 */
	public static final int JUMP_TO_SETTING = 1655;
	public static final int RESULT_CLOSE = -1430;

	/**
	 * Caches one archive object, keyed by its path. A different path, an empty path, or no cached
	 * object builds a new one through CompressFileFactory. Example: opening a zip and then a rar
	 * rebuilds the object, while two calls with the same zip path return the same instance.
	 */
	class CompressFileHolder {

		private CompressFile compressFile = null;
		private String cachedPath = "";

		public CompressFile getCompressFile(final String filePath) {
			if ((filePath.length() == 0) || (!cachedPath.equals(filePath)) || (compressFile == null)) {
				compressFile = CompressFileFactory.createCompressFile(filePath);
				cachedPath = filePath;
			} else {
				Logger.info("get CompressFile" + filePath);
			}
			return compressFile;
		}
	}

	/**
	 * Carries the archive holder, the current Intent and the play flags across a configuration
	 * change. It is built in onRetainCustomNonConfigurationInstance and read back in onCreate.
	 */
	class RetainedState {

		private CompressFileHolder compressFile;
		private boolean keepAlive;
		private Intent intent;
		private boolean needPlay;
		private boolean noJumpAdjust;

		public RetainedState(CompressFileHolder compressFile, boolean keepAlive,
				Intent intent, boolean needPlay, boolean noJumpAdjust) {
			this.compressFile = compressFile;
			this.keepAlive = keepAlive;
			this.intent = intent;
			this.needPlay = needPlay;
			this.noJumpAdjust = noJumpAdjust;
		}

		public CompressFileHolder getCompressFile() {
			return compressFile;
		}

		public boolean isKeepAlive() {
			return keepAlive;
		}

		public Intent getIntent2() {
			return intent;
		}

		public boolean isNeedPlay() {
			return needPlay;
		}
		
		public boolean isNoJumpAdjust() {
			return noJumpAdjust;
		}

	}

	/**
	 * Plain flag, read and written only through these accessors.
	 */
	public boolean isDialogShow() {
		return isDialogShow;
	}

	public void setDialogShow(boolean isDialogShow) {
		this.isDialogShow = isDialogShow;
	}
}
