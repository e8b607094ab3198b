package com.cloud.reader.bookread.text;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cloud.reader.bookread.text.cache.ChapterFile;
import com.cloud.reader.bookread.text.cache.SinglePageProvider;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.favorite.note.ReadHistory;
import com.toutiao.reader.R;

import java.io.File;

/**
 * The text reader. ViewerActivity works out from the intent which file (or extracted chapter) is
 * read; this screen lays it out in a PageView, opens it at the saved position, turns pages by
 * touch and the volume keys, moves on to the neighbouring file or chapter at either end, and saves
 * the position to the history when it is left.
 */
public class TextViewerActivity extends ViewerActivity implements PageView.PageListener {

	/**
	 * Told when the search button of the search bar is clicked.
	 */
	public interface SearchClickListener {
		void onClick(View v);
	}

	private PageView pageView;
	private SinglePageProvider pageProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_viewer);
		pageView = new PageView(this);
		pageView.setListener(this);
		ViewGroup container = (ViewGroup) findViewById(R.id.page_container);
		container.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Recognition runs on a worker thread; the layout is started on the main thread once it is
	 * done.
	 */
	@Override
	protected void recognizeFile() {
		super.recognizeFile();
		if (!isFinishing() && handler != null) {
			handler.sendEmptyMessage(MSG_INITIALIZE);
		}
	}

	/**
	 * Opens the recognised file in the page view. False when there is nothing to read.
	 */
	@Override
	protected boolean initialize() throws Exception {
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
		pageView.setProvider(pageProvider);
		pageView.open(location, line);
		return true;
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

	@Override
	protected void onPause() {
		super.onPause();
		if (pageView != null && pageView.getCurrentPage() != null) {
			addHistory();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

	@Override
	public void onPageChanged() {
		if (pageProvider != null) {
			pageProvider.setLastPage(!pageView.hasNextPage() && nextFile == null && nextChapter == null);
		}
	}

	@Override
	public void onMenuRequested() {
		showSetting();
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
}
