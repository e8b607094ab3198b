package com.cloud.reader.bookread.text.layout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.text.BookBoxPainter;
import com.cloud.reader.bookread.text.cache.BasePageProvider;
import com.cloud.reader.bookread.text.cache.ChapterFile;
import com.cloud.reader.bookread.text.layout.page.PageBuilder;
import com.cloud.reader.bookread.text.layout2.PageCache;
import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.bookread.text.layout2.TextPage;
import com.cloud.reader.bookread.text.readfile.TextLine;
import com.cloud.reader.bookread.text.tts.LineRange;
import com.cloud.reader.bookread.text.tts.TextOffsetIndex;
import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.textreader.storage.TextReader;

import java.io.IOException;

/**
 * Shows the pages of the reader. Pages are built by PageBuilder from the chapter files of a page
 * provider and kept in a ring of five: slot 2 is the page shown, slot 1 the one before it and slot
 * 3 the one after it. A tap on the right third (or a swipe to the left) turns forward, the left
 * third turns back, the middle asks for the menu. In page-turning mode 0 the pages are not turned
 * but scrolled up and down as one strip of text: dragging moves it, taps on the lower or upper
 * third move it by a screen. A position is the byte where the first paragraph of the (top) page
 * starts plus the line of that paragraph the page starts with.
 */
public class PageView extends View {

	/** Height of the clock and progress band at the bottom of the page. */
	public static int topMargin = 0;
	/** Space above the text in page-turning mode 1. */
	public static int paddingTopPx = 0;
	public static int leftMargin = 0;
	public static int rightMargin = 0;
	public static int bottomPadding = 0;

	private static final int SLOT_PREV = 1;
	private static final int SLOT_CURRENT = 2;
	private static final int SLOT_NEXT = 3;

	/**
	 * What lies at a y of the page: a link (an image or a note) of the given height, or a text line
	 * of offset line height.
	 */
	public static class PageHit {
		public boolean isLink = false;
		public float offset = 0;
	}

	/**
	 * Which page of the ring a y falls on, and the y within that page.
	 */
	public static class PageOffset {
		public int page = SLOT_CURRENT;
		public float yOffset = 0;
	}

	/**
	 * What the page view asks of the screen that holds it.
	 */
	public interface PageListener {
		void onPageChanged();

		void onMenuRequested();

		/**
		 * Called when there is no page beyond the shown one; next tells the direction.
		 */
		void onNoMorePage(boolean next);

		/**
		 * A text selection was made (ApplicationInit.getCurrentBook() holds its range); the
		 * listener offers what can be done with it.
		 */
		void onSelectionOptions();

		/**
		 * A saved note on the page was tapped.
		 */
		void onNoteSelected(NoteEdit note);
	}

	private final ReadSettings settings;
	private final PageBuilder builder = new PageBuilder();
	private final PageCache pageCache = new PageCache();
	private final RingBuffer<PageLayout> pages = new RingBuffer<PageLayout>(5);
	private BasePageProvider provider;
	private PageListener listener;
	private Paint paint;
	private int fontSizePx;
	private int pageHeight;
	private boolean ready = false;

	private boolean pendingOpen = false;
	private long pendingOffset = 0;
	private int pendingLine = 0;

	private float downX;
	private float downY;
	private boolean longPressing = false;
	private final int touchSlop;
	private final SelectionMagnifier selection;
	private boolean selectionEnabled = true;

	/** Mode 0: where the top of the current page lies, from the top of the view (0 or above). */
	private float scrollY = 0;
	private boolean dragging = false;

	private boolean ttsShow = false;
	/** The page whose text was last handed to read aloud. */
	private PageLayout ttsPage;
	private boolean waiting = false;
	private long playParagraphId = -1;
	private int playCharIndex = -1;
	private int playLine = -1;

	public PageView(Context context) {
		super(context);
		settings = ReadSettings.getInstance();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pageCache.setBuffer(pages);
		setFocusable(true);
		setupPaint();
		selection = new SelectionMagnifier(new SelectionHost());
	}

	/**
	 * Keeps the battery level that the bar at the bottom of the page shows.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0) {
				ReadInfoBar.getInstance().setScale((float) level / scale);
				invalidate();
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Intent battery = getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			batteryReceiver.onReceive(getContext(), battery);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(batteryReceiver);
		selection.release();
		super.onDetachedFromWindow();
	}

	public SelectionMagnifier getSelection() {
		return selection;
	}

	private void setupPaint() {
		float density = getResources().getDisplayMetrics().scaledDensity;
		fontSizePx = (int) (density * (settings.getCurrentFontSize() + 12) + 0.5f);
		paint = TextStyles.createTextPaint();
		paint.setTextSize(fontSizePx);
		paint.setColor(ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext));
	}

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	public void setProvider(BasePageProvider provider) {
		this.provider = provider;
		ready = false;
		initBuilder();
	}

	private boolean initBuilder() {
		if (provider == null || getWidth() == 0 || getHeight() == 0) {
			return false;
		}
		settings.syncLayoutConfig();
		topMargin = HeaderFooterDrawer.getHeaderHeight();
		ReadInfoBar.getInstance().setMetrics(getResources().getDisplayMetrics());
		pageHeight = getHeight() - topMargin - bottomPadding - (int) paint.descent();
		TextConstants constants = new TextConstants(paint, getWidth(), settings.getCurrentHSpace());
		builder.init(pageCache, constants, paint, pageHeight, provider, getWidth());
		ready = true;
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0) {
			return;
		}
		if (settings.getPageTurningMode() == 1 && getContext() instanceof Activity) {
			BookBoxPainter.getInstance().renderBackground((Activity) getContext(), w, h);
		}
		if (!initBuilder()) {
			return;
		}
		if (pendingOpen) {
			open(pendingOffset, pendingLine);
		} else if (getCurrentPage() != null) {
			// the lines must be wrapped again for the new width
			open(getPageStart(), getPageLine());
		}
	}

	/**
	 * Shows the page that starts at the given byte of the current chapter with the given line of
	 * its paragraph. Before the view has a size, the page is built once it gets one.
	 */
	public boolean open(long offset, int line) {
		if (!ready) {
			pendingOpen = true;
			pendingOffset = offset;
			pendingLine = line;
			return false;
		}
		pendingOpen = false;
		scrollY = 0;
		clearPages();
		PageLayout page = null;
		try {
			ChapterFile chapter = provider.getPage(provider.getChapterIndex());
			if (chapter != null) {
				chapter.readContent();
				TextReader reader = chapter.getReader();
				if (offset < 0 || offset >= reader.getLength()) {
					offset = 0;
					line = 0;
				}
				reader.seek(offset, true);
				page = usable(builder.buildPage(getContext(), pageHeight, provider.getChapterIndex(), null, line));
			}
		} catch (IOException e) {
			Logger.error(e);
		}
		pages.setAt(page, SLOT_CURRENT);
		resetLineRange();
		invalidate();
		if (listener != null) {
			listener.onPageChanged();
		}
		return page != null;
	}

	/**
	 * Shows the page that starts with the paragraph holding the given share (0 to 1) of the
	 * chapter file.
	 */
	public boolean jumpTo(float fraction) {
		if (!ready) {
			return false;
		}
		try {
			ChapterFile chapter = provider.getPage(provider.getChapterIndex());
			if (chapter == null) {
				return false;
			}
			chapter.readContent();
			TextReader reader = chapter.getReader();
			long offset = (long) (reader.getLength() * Math.max(0f, Math.min(1f, fraction)));
			// an inexact seek moves back to the start of the paragraph holding the offset
			reader.seek(offset, false);
			return open(reader.getPointer(), 0);
		} catch (IOException e) {
			Logger.error(e);
			return false;
		}
	}

	/**
	 * Builds the pages again at the shown position, after a setting or the keyword changed.
	 */
	public void refresh() {
		setupPaint();
		PageLayout current = getCurrentPage();
		long offset = current != null ? getPageStart() : pendingOffset;
		int line = current != null ? getPageLine() : pendingLine;
		ready = false;
		if (initBuilder()) {
			if (settings.getPageTurningMode() == 1 && getContext() instanceof Activity) {
				BookBoxPainter.getInstance().renderBackground((Activity) getContext(), getWidth(), getHeight());
			}
			open(offset, line);
		}
	}

	private static PageLayout usable(PageLayout page) {
		if (page == null || page.getParagraphs() == null || page.getParagraphs().size() == 0
				|| page.getRenderer() == null) {
			return null;
		}
		return page;
	}

	private void clearPages() {
		for (int i = 0; i < 5; i++) {
			pages.setAt(null, i);
		}
		pageCache.setCache(null);
	}

	public PageLayout getCurrentPage() {
		return pages.getAt(SLOT_CURRENT);
	}

	private PageLayout nextOf(PageLayout page) {
		if (page == null) {
			return null;
		}
		return usable(builder.buildPage(getContext(), pageHeight, page.getPageIndex(), page, 0));
	}

	private PageLayout prevOf(PageLayout page) {
		if (page == null) {
			return null;
		}
		return usable(builder.buildPrevPage(getContext(), pageHeight, settings.getCurrentVSpace(), page));
	}

	public boolean hasNextPage() {
		PageLayout current = getCurrentPage();
		if (current == null) {
			return false;
		}
		if (pages.getAt(SLOT_NEXT) == null) {
			pages.setAt(nextOf(current), SLOT_NEXT);
		}
		return pages.getAt(SLOT_NEXT) != null;
	}

	/**
	 * Turns to the next page; at the end the listener is told and false returned.
	 */
	public boolean nextPage() {
		if (isScrollMode()) {
			return scrollScreen(true);
		}
		if (!hasNextPage()) {
			if (listener != null) {
				listener.onNoMorePage(true);
			}
			return false;
		}
		shiftForward();
		pageTurned();
		return true;
	}

	private void shiftForward() {
		// the page leaving the ring is handed to the cache for reuse
		pageCache.setCache(pages.getAt(0));
		for (int i = 0; i < 4; i++) {
			pages.setAt(pages.getAt(i + 1), i);
		}
		pages.setAt(null, 4);
	}

	private void shiftBackward(PageLayout prev) {
		pageCache.setCache(pages.getAt(4));
		for (int i = 4; i > 0; i--) {
			pages.setAt(pages.getAt(i - 1), i);
		}
		pages.setAt(null, 0);
		pages.setAt(prev, SLOT_CURRENT);
	}

	/**
	 * Turns to the page before; at the start the listener is told and false returned.
	 */
	public boolean prevPage() {
		if (isScrollMode()) {
			return scrollScreen(false);
		}
		PageLayout current = getCurrentPage();
		if (current == null) {
			return false;
		}
		PageLayout prev = pages.getAt(SLOT_PREV);
		if (prev == null) {
			prev = prevOf(current);
		}
		if (prev == null) {
			if (listener != null) {
				listener.onNoMorePage(false);
			}
			return false;
		}
		shiftBackward(prev);
		pageTurned();
		return true;
	}

	private boolean isScrollMode() {
		return settings.getPageTurningMode() == 0;
	}

	/**
	 * Mode 0: moves the text by a screen less one line, forward or back. At either end the
	 * listener is told and false returned.
	 */
	private boolean scrollScreen(boolean forward) {
		float distance = getHeight() - getLineHeight();
		float before = scrollY;
		PageLayout page = getCurrentPage();
		scrollBy(forward ? -distance : distance);
		if (before == scrollY && page == getCurrentPage()) {
			if (listener != null) {
				listener.onNoMorePage(forward);
			}
			return false;
		}
		return true;
	}

	/**
	 * Baseline of the first (first true) or last line of the text of a page.
	 */
	private float baseline(PageLayout page, boolean first) {
		TextPage renderer = page.getRenderer();
		int length = renderer == null ? 0 : renderer.getContent().length();
		if (length == 0) {
			return first ? fontSizePx : pageHeight;
		}
		float[] positions = renderer.getPositions();
		float result = positions[1];
		for (int i = 1; i < length; i++) {
			float y = positions[i * 2 + 1];
			if (first ? y < result : y > result) {
				result = y;
			}
		}
		return result;
	}

	/**
	 * Mode 0: how far below the top of a page the top of the page after it lies, so that the text
	 * runs on with one line height (and the paragraph distance when the page ended a paragraph).
	 */
	private float advance(PageLayout page, PageLayout next) {
		float gap = getLineHeight();
		if (page.getParagraphs().size() > 0 && page.getParagraphs().getLast().getLastIndex() == -1) {
			gap += settings.getParagraphDistancePx();
		}
		return baseline(page, false) + gap - baseline(next, true);
	}

	/**
	 * Mode 0: moves the text by dy (up when negative), bringing pages in and out of the ring.
	 */
	private void scrollBy(float dy) {
		PageLayout current = getCurrentPage();
		if (current == null) {
			return;
		}
		scrollY += dy;
		boolean turned = false;
		while (true) {
			current = getCurrentPage();
			if (!hasNextPage()) {
				// the end of the text stops at the bottom of the view
				float bottom = baseline(current, false) + paint.descent() + bottomPadding;
				float least = Math.min(0, getHeight() - bottom);
				if (scrollY < least) {
					scrollY = least;
				}
				break;
			}
			float step = advance(current, pages.getAt(SLOT_NEXT));
			if (scrollY + step > 0) {
				break;
			}
			scrollY += step;
			shiftForward();
			turned = true;
		}
		while (scrollY > 0) {
			current = getCurrentPage();
			PageLayout prev = pages.getAt(SLOT_PREV);
			if (prev == null) {
				prev = prevOf(current);
			}
			if (prev == null) {
				scrollY = 0;
				break;
			}
			scrollY -= advance(prev, current);
			shiftBackward(prev);
			turned = true;
		}
		if (turned) {
			pageTurned();
		} else {
			invalidate();
		}
	}

	private void pageTurned() {
		resetLineRange();
		invalidate();
		if (listener != null) {
			listener.onPageChanged();
		}
	}

	/**
	 * Byte where the first paragraph of the shown page starts.
	 */
	public long getPageStart() {
		PageLayout page = getCurrentPage();
		if (page == null || page.getParagraphs().size() == 0) {
			return 0;
		}
		return page.getParagraphs().getFirst().getStartPosition();
	}

	/**
	 * Line of the first paragraph the shown page starts with.
	 */
	public int getPageLine() {
		PageLayout page = getCurrentPage();
		if (page == null || page.getParagraphs().size() == 0) {
			return 0;
		}
		return page.getParagraphs().getFirst().getBeginIndex();
	}

	/**
	 * Share of the chapter file before the shown page, from 0 to 1.
	 */
	public float getProgress() {
		PageLayout page = getCurrentPage();
		if (page == null || provider == null) {
			return 0;
		}
		try {
			long length = provider.getPage(page.getPageIndex()).getReader().getLength();
			if (page.isRendered()) {
				return 1f;
			}
			return length > 0 ? (float) page.getFirstVisibleId() / length : 0;
		} catch (Exception e) {
			Logger.debug(e);
			return 0;
		}
	}

	/**
	 * The first characters of the shown page, for history and bookmarks.
	 */
	public String getPageText(int length) {
		PageLayout page = getCurrentPage();
		if (page == null || page.getRenderer() == null) {
			return "";
		}
		String text = page.getRenderer().getContent().toString().trim();
		return text.length() > length ? text.substring(0, length) : text;
	}

	/**
	 * Turns forward to the first page after the shown one whose text holds the keyword. Returns
	 * false, staying on the shown page, when no later page holds it.
	 */
	public boolean searchForward(String keyword) {
		PageLayout current = getCurrentPage();
		if (current == null || keyword == null || keyword.length() == 0) {
			return false;
		}
		PageLayout page = current;
		while ((page = nextOf(page)) != null) {
			if (page.getRenderer().getContent().indexOf(keyword) >= 0) {
				builder.setKeyword(keyword);
				TextLine first = page.getParagraphs().getFirst();
				return open(first.getStartPosition(), first.getBeginIndex());
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int mode = settings.getPageTurningMode();
		if (mode == 1 && BookBoxPainter.getInstance().getBitmap() != null) {
			BookBoxPainter.getInstance().drawCached(canvas);
		} else {
			Drawable background = ReadThemeManager.getInstance().getCurrentTheme(ApplicationInit.appContext)
					.getBackground();
			if (background != null) {
				background.setBounds(0, 0, getWidth(), getHeight());
				background.draw(canvas);
			}
		}
		PageLayout page = getCurrentPage();
		if (page == null) {
			return;
		}
		Rect rect = LayoutRects.getContentRect();
		if (mode == 1) {
			page.drawPageWithOffset(canvas, null, rect.left, rect.top, paint);
		} else {
			// the pages follow one another down the view
			float y = scrollY;
			PageLayout shown = page;
			for (int slot = SLOT_CURRENT; shown != null && y < getHeight(); slot++) {
				shown.drawPage(canvas, null, y, paint);
				if (slot == 4 || (slot == SLOT_CURRENT ? !hasNextPage() : false)) {
					break;
				}
				PageLayout next = pages.getAt(slot + 1);
				if (next == null) {
					next = nextOf(shown);
					pages.setAt(next, slot + 1);
				}
				if (next != null) {
					y += advance(shown, next);
				}
				shown = next;
			}
		}
		if (ttsShow) {
			drawPlayLine(canvas, page, rect);
		}
		if (selection.isSelectionActive() && ApplicationInit.getCurrentBook() != null) {
			selection.drawHighlights(canvas);
		}
	}

	/**
	 * Underlines the line that is read aloud.
	 */
	private void drawPlayLine(Canvas canvas, PageLayout page, Rect rect) {
		int index = pageCharIndexOfPlay(page);
		TextPage renderer = page.getRenderer();
		if (index < 0 || renderer == null || index >= renderer.getContent().length()) {
			return;
		}
		float[] positions = renderer.getPositions();
		float y = positions[index * 2 + 1];
		float left = positions[index * 2];
		float right = left;
		int length = renderer.getContent().length();
		// the whole line holding the character: same baseline
		for (int i = index; i >= 0 && positions[i * 2 + 1] == y; i--) {
			left = positions[i * 2];
		}
		for (int i = index; i < length && positions[i * 2 + 1] == y; i++) {
			right = positions[i * 2] + fontSizePx;
		}
		Paint line = new Paint(paint);
		line.setStrokeWidth(Math.max(2f, fontSizePx / 12f));
		float offsetX = settings.getPageTurningMode() == 1 ? rect.left : 0;
		float offsetY = settings.getPageTurningMode() == 1 ? rect.top : scrollY;
		float lineY = y + paint.descent() + offsetY;
		canvas.drawLine(left + offsetX, lineY, right + offsetX, lineY, line);
	}

	/**
	 * Index in the page text of the character read aloud, or -1 when it is not on the page.
	 */
	private int pageCharIndexOfPlay(PageLayout page) {
		if (playParagraphId < 0 || playCharIndex < 0) {
			return -1;
		}
		int index = 0;
		for (TextLine para : page.getParagraphs()) {
			if (para.isTitle()) {
				continue;
			}
			int from = para.getStartOffset();
			int to = para.getLastIndex() == -1 ? para.getText().length() : para.getCharOffsetAt(para.getLastIndex());
			if (para.getId() == playParagraphId) {
				if (playCharIndex < from || playCharIndex >= to) {
					return -1;
				}
				return index + playCharIndex - from;
			}
			index += Math.max(0, to - from);
		}
		return -1;
	}

	/**
	 * A long press selects text; while a selection is shown, touches move its ends. Otherwise a
	 * tap on a note opens it, and taps and swipes turn pages.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (selection.isSelectionActive()) {
			if (action == MotionEvent.ACTION_MOVE) {
				selection.onTouchMove(event);
			} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
				boolean ended = selection.onActionEvent(event);
				if (action == MotionEvent.ACTION_UP && !ended && selection.isSelectionActive()
						&& !selection.isCancelled() && listener != null) {
					listener.onSelectionOptions();
				}
				if (action == MotionEvent.ACTION_DOWN && ended) {
					selection.setCancelled(true);
				}
			}
			invalidate();
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			selection.setCancelled(false);
			dragging = false;
			lastY = downY;
			// mode 0 moves the text with the finger, so a long press does not select there
			if (selectionEnabled && !ttsShow && !isScrollMode() && getCurrentPage() != null) {
				selection.recordDown(event, false);
				selection.startSelection(MotionEvent.obtain(event));
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
				endLongPress();
				if (isScrollMode()) {
					dragging = true;
				}
			}
			if (dragging) {
				scrollBy(event.getY() - lastY);
			}
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_CANCEL:
			endLongPress();
			return true;
		case MotionEvent.ACTION_UP:
			endLongPress();
			if (dragging) {
				dragging = false;
				return true;
			}
			if (selection.isCancelled()) {
				// the touch only ended a selection
				selection.setCancelled(false);
				return true;
			}
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop && getCurrentPage() != null
					&& selection.selectNoteAt(event.getX(), event.getY())) {
				return true;
			}
			if (Math.abs(dx) > touchSlop * 3 && Math.abs(dx) > Math.abs(dy)) {
				if (dx < 0) {
					nextPage();
				} else {
					prevPage();
				}
			} else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
				onTap(event.getX(), event.getY());
			}
			return true;
		default:
			return true;
		}
	}

	/** The y of the previous move of a gesture. */
	private float lastY;

	/**
	 * A press that did not become a selection leaves no selection behind.
	 */
	private void endLongPress() {
		if (!selection.isSelectionActive()) {
			selection.cancelLongPress();
			if (ApplicationInit.getCurrentBook() != null) {
				ApplicationInit.setCurrentBook((NoteEdit) null);
			}
		}
	}

	private void onTap(float x, float y) {
		if (isScrollMode()) {
			if (y > getHeight() * 2 / 3) {
				nextPage();
			} else if (y < getHeight() / 3) {
				prevPage();
			} else if (listener != null) {
				listener.onMenuRequested();
			}
			return;
		}
		int width = getWidth();
		if (x > width * 2 / 3 || (x >= width / 3 && y > getHeight() * 2 / 3)) {
			nextPage();
		} else if (x < width / 3) {
			if (settings.isPageTurnAlwaysTurnNext()) {
				nextPage();
			} else {
				prevPage();
			}
		} else if (listener != null) {
			listener.onMenuRequested();
		}
	}

	// ---- read aloud (TtsController)

	public boolean isAtLastPage() {
		return getCurrentPage() != null && !hasNextPage();
	}

	public boolean isPageEmpty() {
		PageLayout page = getCurrentPage();
		return page == null || page.getRenderer() == null || page.getRenderer().getContent().length() == 0;
	}

	public boolean isTtsShow() {
		return ttsShow;
	}

	public void setTtsShow(boolean ttsShow) {
		this.ttsShow = ttsShow;
		invalidate();
	}

	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	/**
	 * Forgets the line read aloud.
	 */
	public void resetLineRange() {
		playParagraphId = -1;
		playCharIndex = -1;
		playLine = -1;
	}

	/**
	 * Puts the text of the shown page into the index, one segment per paragraph, each keyed by its
	 * paragraph id. With a range, only the page text from range.start on is read, at most
	 * range.length characters. Returns false when there is no text, or when the text of the shown
	 * page is already in the index (it has been read; the page must be turned first).
	 */
	public boolean layoutTtsText(TextOffsetIndex index, LineRange range) {
		PageLayout page = getCurrentPage();
		if (page == null || (range == null && page == ttsPage && index.hasSegments())) {
			return false;
		}
		index.reset();
		ttsPage = page;
		int skip = range != null ? range.start : 0;
		int left = range != null && range.length > 0 ? range.length : Integer.MAX_VALUE;
		for (TextLine para : page.getParagraphs()) {
			if (para.isTitle() || para.isBlank() || left <= 0) {
				continue;
			}
			int from = para.getStartOffset();
			int to = para.getLastIndex() == -1 ? para.getText().length() : para.getCharOffsetAt(para.getLastIndex());
			int shown = to - from;
			if (shown <= 0) {
				continue;
			}
			if (skip >= shown) {
				skip -= shown;
				continue;
			}
			from += skip;
			skip = 0;
			if (to - from > left) {
				to = from + left;
			}
			left -= to - from;
			index.appendSegment(para.getId(), para.getText().substring(from, to), from, to);
		}
		return index.hasSegments();
	}

	/**
	 * Moves the read-aloud mark to a character of a paragraph. True when it moved to another line.
	 */
	public boolean setPlaybackPosition(long paragraphId, int charIndex) {
		playParagraphId = paragraphId;
		playCharIndex = charIndex;
		int line = -1;
		PageLayout page = getCurrentPage();
		if (page != null) {
			int index = pageCharIndexOfPlay(page);
			if (index >= 0) {
				line = (int) page.getRenderer().getPositions()[index * 2 + 1];
			} else {
				line = Integer.MAX_VALUE;
			}
		}
		boolean changed = line != playLine;
		playLine = line;
		return changed;
	}

	/**
	 * True when the character read aloud is no longer on the shown page.
	 */
	public boolean isLineBelowTop() {
		PageLayout page = getCurrentPage();
		return page != null && playParagraphId >= 0 && pageCharIndexOfPlay(page) < 0;
	}

	public boolean tryScrollForward() {
		return nextPage();
	}

	/**
	 * Reading has passed the shown page: the next one is shown. finished tells that the page was
	 * read to its end.
	 */
	public boolean handleBackPress(boolean finished) {
		return nextPage();
	}

	public boolean canScroll() {
		return ready && getCurrentPage() != null && !longPressing;
	}

	// ---- geometry for selection and drawing helpers

	public RingBuffer<PageLayout> getPages() {
		return pages;
	}

	public Paint getPaint() {
		return paint;
	}

	public float getPageMiddleY() {
		return 0;
	}

	public PageHit hitTest(float offset) {
		PageHit hit = new PageHit();
		hit.offset = getLineHeight();
		return hit;
	}

	public PageOffset findPageOffset(float offset, boolean b) {
		PageOffset result = new PageOffset();
		result.page = SLOT_CURRENT;
		result.yOffset = Math.abs(offset);
		return result;
	}

	public float getPageTop(int page) {
		return 0;
	}

	public int getCharSpacing() {
		return settings.getCurrentHSpace();
	}

	public int getCharHeight() {
		return fontSizePx;
	}

	public int getLineSpacing() {
		return settings.getCurrentVSpace();
	}

	public float getLineHeight() {
		return fontSizePx + settings.getCurrentVSpace();
	}

	public int getContentHeight() {
		return pageHeight;
	}

	public int getPageHeight() {
		return getHeight();
	}

	public int getViewWidth() {
		return getWidth();
	}

	public int getViewHeight() {
		return getHeight();
	}

	public View getView() {
		return this;
	}

	public boolean isBusy() {
		return waiting;
	}

	public void setLongPressing(boolean longPressing) {
		this.longPressing = longPressing;
	}

	public boolean isCompactLayout() {
		return getWidth() > getHeight();
	}

	public int getNoteType() {
		PageLayout page = getCurrentPage();
		return page != null ? page.getPageIndex() : 0;
	}

	public long getFilePosition() throws IOException {
		return getPageStart();
	}

	/**
	 * What the selection asks of the page view.
	 */
	private class SelectionHost implements SelectionMagnifier.ReaderHost {

		@Override
		public RingBuffer<PageLayout> getPages() {
			return pages;
		}

		@Override
		public float getPageMiddleY() {
			return PageView.this.getPageMiddleY();
		}

		@Override
		public Paint getPaint() {
			return paint;
		}

		@Override
		public PageHit hitTest(float offset) {
			return PageView.this.hitTest(offset);
		}

		@Override
		public int getCharSpacing() {
			return PageView.this.getCharSpacing();
		}

		/**
		 * 108: a touch outside the selection ended it.
		 */
		@Override
		public void sendMessage(int what) {
			post(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}

		@Override
		public boolean isBusy() {
			return PageView.this.isBusy();
		}

		@Override
		public int getContentHeight() {
			return PageView.this.getContentHeight();
		}

		@Override
		public int getNoteType() {
			return PageView.this.getNoteType();
		}

		@Override
		public void setLongPressing(boolean longPressing) {
			PageView.this.setLongPressing(longPressing);
		}

		@Override
		public void removeCallbacks(Runnable task) {
			PageView.this.removeCallbacks(task);
		}

		@Override
		public PageOffset findPageOffset(float offset, boolean b) {
			return PageView.this.findPageOffset(offset, b);
		}

		@Override
		public int getCharHeight() {
			return PageView.this.getCharHeight();
		}

		@Override
		public void showOptions() {
			if (listener != null) {
				listener.onSelectionOptions();
			}
		}

		@Override
		public void refresh() {
			postInvalidate();
		}

		@Override
		public float getPageTop(int page) {
			return PageView.this.getPageTop(page);
		}

		@Override
		public int getViewHeight() {
			return PageView.this.getViewHeight();
		}

		@Override
		public float getLineHeight() {
			return PageView.this.getLineHeight();
		}

		@Override
		public View getView() {
			return PageView.this;
		}

		@Override
		public boolean isCompactLayout() {
			return PageView.this.isCompactLayout();
		}

		@Override
		public int getViewWidth() {
			return PageView.this.getViewWidth();
		}

		@Override
		public com.cloud.reader.bookread.text.layout.page.HighlightProvider getHighlightProvider() {
			return builder;
		}

		@Override
		public Context getContext() {
			return PageView.this.getContext();
		}

		@Override
		public int getLineSpacing() {
			return PageView.this.getLineSpacing();
		}

		@Override
		public void onNoteSelected(NoteEdit note) {
			if (listener != null) {
				listener.onNoteSelected(note);
			}
		}

		@Override
		public int getPageHeight() {
			return PageView.this.getPageHeight();
		}

		@Override
		public long getFilePosition() throws IOException {
			return PageView.this.getFilePosition();
		}
	}
}
