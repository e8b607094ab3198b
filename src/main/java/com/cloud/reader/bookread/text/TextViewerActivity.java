package com.cloud.reader.bookread.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.chm.CHMIndex2Activity;
import com.cloud.reader.bookread.epub.EpubInfoActivity;
import com.cloud.reader.bookread.text.cache.ChapterFile;
import com.cloud.reader.bookread.text.cache.SinglePageProvider;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.bookread.text.layout.ReadInfoBar;
import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.cloud.reader.bookread.text.tts.PlaybackListener;
import com.cloud.reader.bookread.text.tts.TtsController;
import com.cloud.reader.favorite.note.BookNote;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.bookread.text.readfile.ChapterIdentify;
import com.cloud.reader.setting.settingpopmenu.BrightPopupMenu;
import com.cloud.reader.setting.settingpopmenu.ReadMenuPopup;
import com.cloud.reader.setting.settingpopmenu.SearchPopupMenu;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.ndaction.BaseNdAction.ActionRequest;
import com.cloud.reader.zone.ndaction.ChapterOpener;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.cloud.textreader.storage.CharsetTextReader;
import com.cloud.textreader.storage.TextReader;
import com.toutiao.reader.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The text reader. ViewerActivity works out from the intent which file (or extracted chapter) is
 * read; this screen lays it out in a PageView, opens it at the saved position, turns pages by
 * touch and the volume keys, moves on to the neighbouring file or chapter at either end, and saves
 * the position to the history when it is left. A long press selects text, which can be kept as a
 * note; the notes of the file are drawn on its pages.
 */
public class TextViewerActivity extends ViewerActivity implements PageView.PageListener, ReadSettingListener {

	/**
	 * Told when the search button of the search bar is clicked.
	 */
	public interface SearchClickListener {
		void onClick(View v);
	}

	private static final int REQUEST_NOTE = 10040;
	private static final int REQUEST_CHAPTERS = 10050;

	private PageView pageView;
	private SinglePageProvider pageProvider;
	/** The selection or saved note that NoteShareActivity is writing. */
	private NoteEdit editingNote;
	private ReadMenuPopup readMenu;
	private SearchPopupMenu searchMenu;
	private TtsController tts;
	/** Read-aloud waits for the first page of a chapter opened to be read on. */
	private boolean readAloudPending = false;
	/** Fetches the chapters of an online book (readonline) from the book service. */
	private ChapterOpener opener;

	@Override
	public ActivityType getActivityType() {
		return ActivityType.text_view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_viewer);
		pageView = new PageView(this);
		pageView.setListener(this);
		ViewGroup container = (ViewGroup) findViewById(R.id.page_container);
		container.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ActionRequest entity = (ActionRequest) getIntent().getSerializableExtra(KEY_ENTITY);
		if (entity != null) {
			opener = new ChapterOpener(this, entity, getIntent().getBooleanExtra(KEY_CREATE_NDL, false));
		}
	}

	/**
	 * Recognition runs on a worker thread; the layout is started on the main thread once it is
	 * done. An online book's action (the entity, with no file yet) first fetches its chapter.
	 */
	@Override
	protected void recognizeFile() {
		if (opener != null && getIntent().getStringExtra(KEY_ABSOLUTE_PATH) == null) {
			openOnlineChapter(-1);
			return;
		}
		super.recognizeFile();
		Bundle extras = getIntent().getExtras();
		if (isFromZoneChapter() && extras != null) {
			// a chapter of an online book: where it stands in the book
			bookID = extras.getString("bookID");
			siteID = extras.getString("siteID");
			siteFlag = extras.getInt("siteFlag");
			chapterIndex = currentChapterIndex = extras.getInt(KEY_CHAPTER_INDEX, 0);
		}
		if (!isFinishing() && handler != null) {
			handler.sendEmptyMessage(MSG_INITIALIZE);
		}
	}

	/**
	 * Fetches a chapter of the online book (index, or with -1 the one of the action or the last read)
	 * and shows it here; on a worker thread, as the opener waits for the chapter. Nothing changes
	 * when there is no such chapter or it is not paid for (the opener's purchase dialogs tell).
	 */
	private void openOnlineChapter(int index) {
		final Intent shown = opener.getIntent();
		if (index >= 0) {
			opener.resetPosition(index);
		}
		if (opener.openCurrent()) {
			opener.open();
		}
		final Intent chapter = opener.getIntent();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (chapter != null && chapter != shown) {
					onNewStart(null, chapter);
				} else if (pageView.isPageEmpty()) {
					Toast.makeText(TextViewerActivity.this, R.string.toast_msg_download_index_fail, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					hideLoadWait();
					Toast.makeText(TextViewerActivity.this, R.string.last_chapter, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The next or previous chapter of an online book, fetched as the first one was.
	 */
	private void loadOnlineChapter(final int index) {
		if (opener == null) {
			opener = new ChapterOpener(this, ActionRequest.parse(getIntent().getStringExtra("key_primeval_url")), false);
		}
		addHistory();
		showWaiting(0);
		new Thread() {
			@Override
			public void run() {
				openOnlineChapter(index);
			}
		}.start();
	}

	@Override
	protected boolean jumpNext(boolean autoPlayBook, int isAutoPlayBook) {
		if (!isFromZoneChapter()) {
			return super.jumpNext(autoPlayBook, isAutoPlayBook);
		}
		loadOnlineChapter(currentChapterIndex + 1);
		return true;
	}

	@Override
	protected boolean jumpPrev(int jumpState, int isAutoPlayBook) {
		if (!isFromZoneChapter()) {
			return super.jumpPrev(jumpState, isAutoPlayBook);
		}
		if (currentChapterIndex <= 0) {
			Toast.makeText(this, R.string.textBrowser_label_isHead, Toast.LENGTH_SHORT).show();
			return false;
		}
		loadOnlineChapter(currentChapterIndex - 1);
		return true;
	}

	/**
	 * Opens the recognised file in the page view. False when there is nothing to read.
	 */
	@Override
	protected boolean initialize() throws Exception {
		// recognition is done: the wait that would show after 700 ms is not needed any more
		handler.removeMessages(MSG_SHOW_WAIT);
		if (TextUtils.isEmpty(realPath) || !new File(realPath).exists()) {
			return false;
		}
		lastPath = path;
		ChapterFile chapter = new ChapterFile();
		int index = currentChapterIndex < 0 ? 0 : currentChapterIndex;
		chapter.setIndex(index);
		chapter.setPath(path);
		chapter.setUrl(realPath);
		chapter.setTitle(chapterName);
		// a chapter of a book gets its name as heading; a file read on its own has none
		chapter.setFileName(isType(R.array.fileEndingText) && !isFromZoneChapter() || chapterName == null ? ""
				: chapterName);
		pageProvider = new SinglePageProvider(this, index, chapter);
		pageProvider.setTitle(path);
		pageProvider.setLastPage(nextFile == null && nextChapter == null);
		drawHelper = pageProvider;

		long location = 0;
		int line = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(KEY_TOTAL_OFFSET)) {
			location = extras.getLong(KEY_TOTAL_OFFSET);
			line = extras.getInt(KEY_OFFSET);
		} else {
			ReadHistory history = getHistory();
			if (history != null) {
				location = history.getMarkExcursion();
				line = history.getSectOffset();
			}
		}
		loadNotes();
		// the first page of the text shows the name of the book at its foot
		String name = path.substring(path.lastIndexOf('/') + 1);
		ReadInfoBar.getInstance().setFooterText(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		// a chapter opened by read-aloud at the end of the one before goes on reading once its
		// first page is laid out
		readAloudPending = getIntent().getIntExtra(KEY_AUTO_PLAYBOOK, BOOK_PLAY_STATE_NONE) != BOOK_PLAY_STATE_NONE;
		pageView.setProvider(pageProvider);
		pageView.open(location, line);
		return true;
	}

	/**
	 * Reads the text aloud from the shown page on, with the read-aloud menu.
	 */
	private void readAloud() {
		if (tts == null) {
			tts = new TtsController(this, pageView, this, playbackListener);
		}
		// a page already being read only shows the menu again
		if (pageView.isTtsShow() || tts.startPlayback(true, false)) {
			tts.showMenu();
		}
	}

	/**
	 * What read-aloud tells the reader.
	 */
	private final PlaybackListener playbackListener = new PlaybackListener() {
		@Override
		public void onPlayingChanged(boolean playing) {
			// the screen stays on while the text is read
			if (playing) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		@Override
		public void onStatusChanged(boolean playing, int status) {
			pageView.invalidate();
		}

		@Override
		public void onPlaybackStopped() {
			pageView.invalidate();
		}

		/**
		 * The text of the chapter is read to its end: the next file or chapter is opened and read
		 * on.
		 */
		@Override
		public void onPlaybackChanged(boolean isPrevious) {
			tts.finishPlayback(true);
			if (!jumpNext(false, BOOK_PLAY_STATE_PLAYING)) {
				Toast.makeText(TextViewerActivity.this, R.string.last_chapter, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onViewRefresh() {
			pageView.invalidate();
		}

		@Override
		public void onSentenceChanged() {
			pageView.invalidate();
		}

		@Override
		public void onPlayFailed() {
			pageView.setTtsShow(false);
		}

		@Override
		public void onCloseMenu() {
			pageView.invalidate();
		}

		/**
		 * Reading goes on by itself only in a chapter that was opened to be read on.
		 */
		@Override
		public boolean isAutoPlaying() {
			return getIntent().getIntExtra(KEY_AUTO_PLAYBOOK, BOOK_PLAY_STATE_NONE) != BOOK_PLAY_STATE_NONE;
		}
	};

	/**
	 * Reads the saved notes of this file (or online book) into ApplicationInit's note list, from
	 * which the pages draw them.
	 */
	private void loadNotes() {
		ArrayList<NoteEdit> notes = new ArrayList<NoteEdit>();
		historyDB.openDatabase();
		Cursor cursor = null;
		try {
			cursor = historyDB.queryNotes(path, bookID, deleteParams(getIntent().getStringExtra("key_primeval_url")));
			if (cursor != null) {
				while (cursor.moveToNext()) {
					NoteEdit note = new NoteEdit();
					note.setId(cursor.getInt(cursor.getColumnIndex("id")));
					note.setBeginLocation(cursor.getLong(cursor.getColumnIndex("noteBeginLocation")));
					note.setEndLocation(cursor.getLong(cursor.getColumnIndex("noteEndLocation")));
					note.setColor(cursor.getInt(cursor.getColumnIndex("color")));
					note.setContent(cursor.getString(cursor.getColumnIndex("noteContent")));
					note.setType(cursor.getInt(cursor.getColumnIndex("type")));
					notes.add(note);
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			historyDB.close();
		}
		ApplicationInit.setBookList(notes);
	}

	/**
	 * The text between two byte positions of the shown file.
	 */
	private String getTextBetween(long begin, long end) {
		TextReader reader = pageProvider == null ? null : pageProvider.getCurrentPage().getReader();
		if (reader instanceof CharsetTextReader) {
			return ((CharsetTextReader) reader).readRange(begin, end).trim();
		}
		return "";
	}

	/**
	 * Offers to keep the selected text as a note.
	 */
	@Override
	public void onSelectionOptions() {
		final NoteEdit selected = ApplicationInit.getCurrentBook();
		if (selected == null || isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setItems(new CharSequence[] { getString(R.string.note_mark), getString(R.string.cancel) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									selected.setType(pageView.getCurrentPage().getPageIndex());
									writeNote(selected);
								} else {
									pageView.getSelection().dismiss(false);
									pageView.invalidate();
								}
							}
						}).show();
	}

	/**
	 * A tap on a saved note opens it for editing.
	 */
	@Override
	public void onNoteSelected(NoteEdit note) {
		writeNote(note);
	}

	private void writeNote(NoteEdit note) {
		editingNote = note;
		Intent intent = new Intent(this, NoteShareActivity.class);
		intent.putExtra(NoteShareActivity.KEY_NOTE_SIGN, getTextBetween(note.getBeginLocation(), note.getEndLocation()));
		intent.putExtra(NoteShareActivity.KEY_NOTE_CONTENT, note.getContent());
		intent.putExtra(NoteShareActivity.KEY_BOOK_NAME, path.substring(path.lastIndexOf('/') + 1));
		intent.putExtra(NoteShareActivity.KEY_IS_LANDSCAPE,
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		startActivityForResult(intent, REQUEST_NOTE);
	}

	/**
	 * A written note is saved: a new one as a row of its own, a saved one with its new text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHAPTERS) {
			// a chapter of an online book chosen in its chapter list: that chapter's file
			if (resultCode == RESULT_OK && data != null && isFromZoneChapter() && data.getStringExtra(KEY_ABSOLUTE_PATH) != null) {
				onNewStart(null, data);
			} else if (resultCode == ChapterIdentify.JUMPRESULT && data != null && data.getExtras() != null) {
				// a chapter chosen in the list: its line start and line
				pageView.open(data.getExtras().getLong(KEY_TOTAL_OFFSET), data.getExtras().getInt(KEY_OFFSET));
			} else if (resultCode == RESULT_OK && data != null) {
				// a chapter chosen in the contents of an EPUB or CHM book: the reader opens at it
				int index = data.getIntExtra(KEY_CHAPTER_INDEX, 0);
				if (isType(".epub")) {
					openEpub(index, false, JUMP_FLAG_NOJUMP, BOOK_PLAY_STATE_NONE);
				} else {
					openChm(index, false, JUMP_FLAG_NOJUMP, BOOK_PLAY_STATE_NONE);
				}
			}
			return;
		}
		if (requestCode != REQUEST_NOTE || editingNote == null) {
			return;
		}
		NoteEdit note = editingNote;
		editingNote = null;
		if (resultCode == RESULT_OK && data != null) {
			note.setContent(data.getStringExtra(NoteShareActivity.KEY_NOTE_CREATEORUPDATA));
			historyDB.openDatabase();
			try {
				if (note.getId() > 0) {
					historyDB.updateNoteContent(note);
				} else {
					historyDB.saveNote(toBookNote(note));
				}
			} finally {
				historyDB.close();
			}
			loadNotes();
		}
		pageView.getSelection().dismiss(false);
		pageView.refresh();
	}

	private BookNote toBookNote(NoteEdit note) {
		BookNote book = new BookNote();
		book.setBookName(path);
		book.setSummary(getTextBetween(note.getBeginLocation(), note.getEndLocation()));
		book.setMarkExcursion(note.getBeginLocation());
		book.setSectOffset(0);
		book.setTime(System.currentTimeMillis());
		book.setPercentum((int) (100 * pageView.getProgress()));
		book.setChapterName(chapterName != null ? chapterName : path.substring(path.lastIndexOf('/') + 1));
		book.setChapterIndex(currentChapterIndex);
		book.setSiteID(siteID);
		book.setBookID(bookID);
		book.setSiteFlag(siteFlag);
		book.setChapterURL(deleteParams(getIntent().getStringExtra("key_primeval_url")));
		book.setOffset(actualOffset);
		book.setNoteBeginLocation(note.getBeginLocation());
		book.setNoteEndLocation(note.getEndLocation());
		book.setColor(note.getColor());
		book.setNoteContent(note.getContent());
		book.setType(note.getType());
		return book;
	}

	@Override
	protected ReadPosition getPosition() {
		if (pageView == null || pageView.getCurrentPage() == null) {
			return null;
		}
		return new ReadPosition(pageView.getPageText(40), pageView.getPageStart(), pageView.getProgress(),
				pageView.getPageLine());
	}

	@Override
	protected void handlerMessage(int what, Object obj, Bundle data) {
		switch (what) {
		case MSG_SHOW_WAIT:
		case MSG_SHOW_LOAD_WAIT:
			showWaiting(0);
			break;
		case MSG_HIDE_WAIT:
			hideWaiting();
			break;
		case MSG_SHOW_LOAD_FAIL:
			hideWaiting();
			Toast.makeText(this, String.format(getString(R.string.parse_error), path), Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the wait shown while a chapter is loaded or paid for.
	 */
	public void hideLoadWait() {
		if (handler != null) {
			handler.removeMessages(MSG_SHOW_WAIT);
			handler.removeMessages(MSG_SHOW_LOAD_WAIT);
		}
		hideWaiting();
	}

	/**
	 * The chapter that was asked for was not paid for: the wait goes away, and a reader that has
	 * nothing to show closes.
	 */
	public void onPayFail() {
		hideLoadWait();
		if (pageView == null || pageView.isPageEmpty()) {
			finish();
		}
	}

	/**
	 * Settings changed meanwhile (font, spacing, margins, page mode) lay the pages out again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (pageView != null && settingContent != null && settingContent.isNeedRefresh()) {
			settingContent.setNeedRefresh(false);
			pageView.refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (pageView != null && pageView.getCurrentPage() != null) {
			addHistory();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (tts != null && tts.handleBackKey(keyCode, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return onSearchRequested();
		}
		if (pageView != null && pageView.getCurrentPage() != null) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				pageView.nextPage();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_PAGE_UP) {
				pageView.prevPage();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The search bar: its search button, and closing it, look for the keyword in the text after
	 * the shown page.
	 */
	@Override
	public boolean onSearchRequested() {
		if (pageView == null || pageView.getCurrentPage() == null) {
			return false;
		}
		if (searchMenu == null) {
			searchMenu = new SearchPopupMenu(this, this);
			searchMenu.setSearchListener(searchListener);
		}
		searchMenu.show();
		return true;
	}

	private final SearchClickListener searchListener = new SearchClickListener() {
		@Override
		public void onClick(View v) {
			String keyword = searchMenu.getInputField().getText().toString().trim();
			if (keyword.length() > 0) {
				pageView.searchForward(keyword);
			}
		}
	};

	@Override
	public void onPageChanged() {
		if (pageProvider != null) {
			pageProvider.setLastPage(!pageView.hasNextPage() && nextFile == null && nextChapter == null);
		}
		if (readAloudPending && pageView.getCurrentPage() != null) {
			readAloudPending = false;
			readAloud();
		}
	}

	/**
	 * A tap in the middle of the page opens the reading menu.
	 */
	@Override
	public void onMenuRequested() {
		if (readMenu == null) {
			String url = getIntent().getStringExtra("key_primeval_url");
			readMenu = new ReadMenuPopup(this, this, siteID, bookID, ResTypeParser.parseResType(url));
			readMenu.setExternalClickListener(menuClickListener);
			readMenu.setToolbarNavigationListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					readMenu.dismiss();
					finish();
				}
			});
		}
		readMenu.refreshProgress(true);
		readMenu.show();
	}

	/**
	 * The items of the reading menu that act on the reader itself.
	 */
	private final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.bookmark:
				if (pageView.getCurrentPage() != null) {
					addBookMark(pageView.getPageText(40), pageView.getPageStart(), pageView.getProgress(),
							pageView.getPageLine());
				}
				break;
			case R.id.text_menu_item_2:
				showChapters();
				break;
			case R.id.listen:
				readAloud();
				break;
			case R.id.text_menu_item_3:
				ReadThemeManager theme = ReadThemeManager.getInstance();
				theme.setNightEnabled(TextViewerActivity.this, !theme.isNightEnabled(TextViewerActivity.this));
				pageView.refresh();
				break;
			case R.id.text_menu_item_4:
				showSetting();
				break;
			case R.id.text_menu_item_5:
				new BrightPopupMenu(TextViewerActivity.this, TextViewerActivity.this).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The chapter list of a plain text file, found by ChapterIdentify; the contents of an EPUB or
	 * CHM book; an online book's from the book service.
	 */
	private void showChapters() {
		if (isFromZoneChapter()) {
			setRODownloadUtil();
			Intent list = new Intent(this, ROChapterActivity.class);
			list.putExtra(KEY_CHAPTER_INDEX, currentChapterIndex);
			list.putExtra("siteid", siteID);
			list.putExtra("bookid", bookID);
			list.putExtra("chaptersurl", downloadUtil.getUrl());
			list.putExtra("bookname", downloadUtil.getSiteId());
			list.putExtra("siteFlag", 1);
			list.putExtra("from", "TextViewer");
			list.putExtra("key_primeval_url", getIntent().getStringExtra("key_primeval_url"));
			startActivityForResult(list, REQUEST_CHAPTERS);
			return;
		}
		if (isType(".epub") || isType(".chm")) {
			Intent intent = new Intent(this, isType(".epub") ? EpubInfoActivity.class : CHMIndex2Activity.class);
			intent.putExtra(KEY_ABSOLUTE_PATH, path);
			intent.putExtra("filepath", path);
			intent.putExtra(KEY_CHAPTER_NAME, chapterName);
			intent.putExtra(KEY_CHAPTER_INDEX, currentChapterIndex);
			startActivityForResult(intent, REQUEST_CHAPTERS);
			return;
		}
		if (!isType(R.array.fileEndingText)) {
			return;
		}
		Intent intent = new Intent(this, ChapterIdentify.class);
		intent.putExtra(KEY_ABSOLUTE_PATH, path);
		intent.putExtra("filepath", path);
		intent.putExtra(KEY_CHAPTER_NAME, chapterName);
		intent.putExtra(KEY_CHAPTER_INDEX, currentChapterIndex);
		intent.putExtra("from", "TextViewer");
		intent.putExtra("code", CharsetTextReader.detectFileCharset(realPath));
		startActivityForResult(intent, REQUEST_CHAPTERS);
	}

	/**
	 * At the end of the text the next file or chapter is opened; at its start the one before.
	 */
	@Override
	public void onNoMorePage(boolean next) {
		if (next) {
			if (!jumpNext(false, BOOK_PLAY_STATE_NONE)) {
				Toast.makeText(this, R.string.last_chapter, Toast.LENGTH_SHORT).show();
			}
		} else {
			jumpPrev(JUMP_FLAG_JUMPPRE, BOOK_PLAY_STATE_NONE);
		}
	}

	@Override
	protected void onBookEnd() {
		addHistory();
	}

	@Override
	protected void onDestroy() {
		if (tts != null) {
			tts.release();
		}
		super.onDestroy();
	}

	// ---- ReadSettingListener: what the reading menus and read-aloud ask of the reader

	/**
	 * A menu closed: the page is drawn again.
	 */
	@Override
	public void onRefresh() {
		pageView.invalidate();
	}

	/**
	 * Font, spacing or colours changed: the pages are laid out again.
	 */
	@Override
	public void onChangeType(ChangeType type) {
		pageView.refresh();
	}

	@Override
	public void setFullScreen(boolean isFullScreen) {
		if (isFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Jumps to the given share (0 to 1) of the text.
	 */
	@Override
	public boolean jumpToProgress(float progress) {
		return pageView.jumpTo(progress);
	}

	@Override
	public boolean canTurnPage() {
		return pageView.getCurrentPage() != null;
	}

	/**
	 * Pages change at once, without an animation.
	 */
	@Override
	public boolean isAnimating() {
		return false;
	}

	/**
	 * Reading progress in percent, which the progress bar of the menu shows.
	 */
	@Override
	public float getProgressPercent() {
		return pageView.getProgress() * 100f;
	}

	/**
	 * The reader has no automatic scrolling running.
	 */
	@Override
	public boolean isScrolling() {
		return false;
	}

	@Override
	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Shares the text of the shown page.
	 */
	@Override
	public void sharePage() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, pageView.getPageText(500));
		startActivity(Intent.createChooser(intent, getString(R.string.share_chooser)));
	}

	/**
	 * Keeps the reading position.
	 */
	@Override
	public void onPause2() {
		addHistory();
	}

	/**
	 * Reads the chapter again at the shown position.
	 */
	@Override
	public void onDetach() {
		pageView.refresh();
	}

	@Override
	public void onSizeChanged() {
		pageView.refresh();
	}

	/**
	 * Index of the chapter read.
	 */
	@Override
	public int getPageCount() {
		return currentChapterIndex < 0 ? 0 : currentChapterIndex;
	}

	/**
	 * While theme colours are edited the page shows them; at the end it is laid out with them.
	 */
	@Override
	public void setColorEditing(boolean editing) {
		if (editing) {
			pageView.invalidate();
		} else {
			pageView.refresh();
		}
	}

	/**
	 * Loads the chapters of an online book that follow the one read.
	 */
	@Override
	public void download() {
		refreshChapterInfo(JUMP_FLAG_JUMPNEXT, true, false, true, false, false);
	}

	@Override
	public void previousChapter() {
		jumpPrev(JUMP_FLAG_JUMPPRE, BOOK_PLAY_STATE_NONE);
	}

	@Override
	public void nextChapter() {
		if (!jumpNext(false, BOOK_PLAY_STATE_NONE)) {
			Toast.makeText(this, R.string.last_chapter, Toast.LENGTH_SHORT).show();
		}
	}
}
