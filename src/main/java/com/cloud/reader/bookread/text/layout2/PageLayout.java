/*
 * Holds the lines of one laid-out page and maps between screen positions and text positions on it.
 * Callers feed paragraphs through layoutParagraph, which advances a running y offset and records
 * the page's first line top, last line y and text end. findParaInfo, getYAtPosition and
 * isOverflowAt walk the stored paragraphs from firstLineTop, adding each paragraph's height plus
 * the caller's spacing, so their results depend on layout having run. Drawing and marks go through
 * a TextPage renderer, and a selection list keeps one entry per page index.
 */
package com.cloud.reader.bookread.text.layout2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.cloud.logging.BitmapPool;
import com.cloud.logging.Logger;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.bookread.text.layout.ReadInfoBar;
import com.cloud.reader.bookread.text.readfile.ReadPosition;
import com.cloud.reader.bookread.text.readfile.TextLine;
import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.setting.ReadSettings;
import com.talvevik.android.env.EnvUIChanger;
import com.talvevik.android.env.widget.XViewCall;

import java.util.ArrayList;
import java.util.LinkedList;

public class PageLayout {
	public class Position {
		public int paragraphIndex = 0;
		public int lineIndex = 0;
		public float y = 0f;
	}

	private float minGap = Float.MIN_VALUE;
	private LinkedList<TextLine> paragraphs = new LinkedList<TextLine>();
	private TextPage renderer = null;
	private int viewHeight = 0;
	private int contentWidth = 0;
	private int pageHeight = 0;
	private float firstLineTop = 0f;
	private float lastLineY = 0f;
	private int pageIndex;
	private long timestamp = 0;
	private float lineEndY = 0f;
	/**
	 * Selection marks, at most one per page index; addSelection creates the list the first time it
	 * is needed.
	 */
	private ArrayList<ReadPosition> selections;
	/**
	 * y offset of the first laid-out paragraph, captured once per page in layoutParagraph and used
	 * by measureHeight as its starting point.
	 */
	private float startOffset = 0f;
	/**
	 * True until a paragraph is laid out; setFirstPara(true) makes the next layoutParagraph
	 * capture startOffset again.
	 */
	private boolean firstPara = true;
	private boolean useAltLayout = false;
	private boolean loaded = false;
	private boolean drawn = false;
	private boolean titleFlag = false;
	/**
	 * Static, so every PageLayout shares it; the constructor adds it to the padding.
	 */
	private static int baseOffset = 0;
	private float tolerance = 0;

	/**
	 * The stored content width is vPadding plus baseOffset, plus the left and right insets of the
	 * shared content rect in page-turning mode 1.
	 */
	public PageLayout(final int vPadding, final int hPadding, int screenHeight) {
		if (renderer == null) {
			renderer = new TextPage();
			renderer.reset();
		}
		firstLineTop = 0;
		drawn = false;
		titleFlag = false;
		int lSpace = vPadding + baseOffset;
		int rSpace = hPadding + baseOffset;
		int space = lSpace;
		Rect rects = LayoutRects.getContentRect();
		if (ReadSettings.getInstance().getPageTurningMode() == 1) {
			// include the side margins in the content width
			space = lSpace + rects.left + rects.right;
		}

		// use the pooled bitmap height unless it differs noticeably from the screen height
		int lendedHeight = BitmapPool.getInstance().getFirstLendedHeight();
		if (Math.abs(lendedHeight - screenHeight) >= 20) {
			lendedHeight = screenHeight;
		}

		pageHeight = screenHeight;
		viewHeight = lendedHeight;
		contentWidth = space;
		ReadInfoBar.getInstance().setEnabled(useAltLayout);
	}

	public void setTime(long time) {
		if (renderer != null) {
			renderer.setFileLength(time);
		}
	}

	/**
	 * In mode 1 the top and bottom insets of the content rect are taken off the view height;
	 * otherwise the full view height is returned.
	 */
	public int getContentHeight() {
		int height = viewHeight;
		if (ReadSettings.getInstance().getPageTurningMode() == 1) {
			Rect rects = LayoutRects.getContentRect();
			height = viewHeight - rects.top - rects.bottom;
		}
		return height;
	}

	public void setRendering(boolean b) {
		if (renderer != null) {
			renderer.setNeedDrawMarkIcon(b);
		}
	}

	public static int getBaseOffset() {
		return baseOffset;
	}

	public void setDrawn(boolean d) {
		drawn = d;
	}

	public boolean isDrawn() {
		return drawn;
	}

	public void setRenderText(String text) {
		if (renderer != null) {
			renderer.setChapterName(text);
		}
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public void addParagraph(TextLine para) {
		if (paragraphs != null) {
			paragraphs.add(para);
		}
	}

	/**
	 * Unlike clearParagraphs, this keeps the renderer object and only clears it, so later drawing
	 * calls still reach it.
	 */
	public void reset() {
		releaseRenderer();
		if (paragraphs != null) {
			paragraphs.clear();
		}
		drawn = false;
		titleFlag = false;
		loaded = false;
		firstLineTop = 0f;

		if (renderer != null) {
			renderer.clear();
		}
		clearSelections();
	}

	public void clearSelections() {
		if (selections != null) {
			selections.clear();
		}
		if (renderer != null) {
			renderer.clearNotesAndRects();
		}
	}

	public float layoutParagraphDefault(TextLine para, float offset, final Paint paint) {
		return layoutParagraph(para, offset, paint, false);
	}

	/**
	 * Returns the y offset after this paragraph. The first call on a page records startOffset, and
	 * in mode 1 it first adds the top padding. While firstLineTop is still zero, the first
	 * paragraph sets it to offset minus text size.
	 */
	public float layoutParagraph(TextLine para, float offset, final Paint paint, boolean setSpace) {
		boolean isFirstPara = firstPara;
		if (firstPara) {
			if (ReadSettings.getInstance().getPageTurningMode() == 1) {
				offset += PageView.paddingTopPx;
			}
			startOffset = offset;
			firstPara = false;
		}
		if (para.isTitle()) {
			titleFlag = true;
		}

		if (paragraphs.size() == 0) {
			if (firstLineTop < 1e-08F) {
				firstLineTop = offset - paint.getTextSize();
			} else {
				if (ReadSettings.getInstance().getPageTurningMode() == 1
						&& (ReadSettings.getInstance().isChapterNameControl() || ReadSettings.getInstance()
								.isReadDetailControl())) {
					if (!para.isTitle() && (firstLineTop > 0.09f) && (firstLineTop < 0.11f)) {
					}
				}
			}

			// Title height is reserved before a title. With chapter-name display on, it is also
			// reserved before the page's first paragraph.
			if (para.isTitle() || isFirstPara) {
				if (ReadSettings.getInstance().isChapterNameControl()) {
					offset += ReadInfoBar.getInstance().getTitleHeight();
				}
			}
		} else {
			if (para.isTitle()) {
				offset += ReadInfoBar.getInstance().getTitleHeight();
			}
		}

		offset = para.layoutWithWrap(this, paint, offset, setSpace, pageHeight, useAltLayout);
		// After layout, a title gives back one vertical space, and a paragraph with indent -1 adds
		// the paragraph distance.
		if (para.isTitle()) {
			offset -= ReadSettings.getInstance().getCurrentVSpace();
		} else if (para.getIndent() == -1) {
			offset += ReadSettings.getInstance().getParagraphDistancePx();
		}
		if (!para.isTitle()) {
			// When a wrapped paragraph runs past pageHeight, lastLineY keeps its previous value,
			// so the page end stays at the last line that fit. lineEndY is recomputed in both
			// branches relative to firstLineTop.
			if (offset > pageHeight && para.isWrapped()) {
				lineEndY = lastLineY - firstLineTop - paint.getTextSize();
			} else {
				lastLineY = offset;
				lineEndY = lastLineY - firstLineTop - paint.getTextSize();
			}
		}
		return offset;
	}

	public static boolean shouldSkipLayout(TextLine para) {
		return false;
	}

	/**
	 * Re-measures by running layoutSimple over every stored paragraph, and an empty page gives 0.
	 * A titled page restarts from text size plus content offset plus title height instead of
	 * startOffset.
	 */
	public float measureHeight(final Paint paint) {
		float offset = 0f;
		if (paragraphs == null || paragraphs.size() == 0) {
			return 0f;
		}
		offset = startOffset;
		if (ReadSettings.getInstance().getPageTurningMode() == 1) {
			if (ReadSettings.getInstance().isChapterNameControl()) {
				offset += ReadInfoBar.getInstance().getTitleHeight();
			}
		}
		if (titleFlag) {
			offset = paint.getTextSize() + ReadInfoBar.getInstance().getContentOffset();
			offset += ReadInfoBar.getInstance().getTitleHeight();
		}

		for (int i = 0; i < paragraphs.size(); i++) {
			if (i != 0 && shouldSkipLayout(paragraphs.get(i)) && shouldSkipLayout(paragraphs.get(i - 1))) {
				continue;
			}
			offset = paragraphs.get(i).layoutSimple(this, paint, offset, pageHeight, useAltLayout);
		}
		return offset;
	}

	public TextPage getRenderer() {
		return renderer;
	}

	final public void drawPage(Canvas canvas, EnvUIChanger<View, XViewCall<View>> envc, float offset,
			final Paint paint) {
		if (renderer != null) {
			renderer.drawWithOffsetY(canvas, envc, offset, paint, titleFlag);
		}
	}

	final public void drawPageWithOffset(Canvas canvas, EnvUIChanger<View, XViewCall<View>> envc, float offsetX, float offsetY,
			final Paint paint) {
		if (renderer != null) {
			renderer.drawWithOffsetXY(canvas, envc, offsetX, offsetY, paint, titleFlag, paragraphs);
		}
	}

	public LinkedList<TextLine> getParagraphs() {
		return paragraphs;
	}

	public float getFirstLineTop() {
		return firstLineTop;
	}

	public void setFirstLineTop(float value) {
		firstLineTop = value;
	}

	public float getLastLineY() {
		return lastLineY;
	}

	final public float getLineEndY(float lineHeight) {
		return lineEndY;
	}

	public void setPageHeight(int height) {
		pageHeight = height;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	/**
	 * Starts from firstLineTop plus title height and adds height plus space for each non-empty
	 * paragraph until the id matches. It then moves down one rowHeight per line past that
	 * paragraph's start line, and returns 0 when no id matches.
	 */
	public float getYForParagraph(long para, int lineIndex, float space, float rowHeight) {
		float cy = firstLineTop;
		cy += ReadInfoBar.getInstance().getTitleHeight();
		if (titleFlag) {
			cy += ReadInfoBar.getInstance().getContentOffset();
		}
		for (int i = 0; i < paragraphs.size(); i++) {
			if (paragraphs.get(i).getId() == para) {
				return cy + (lineIndex - paragraphs.get(i).getStartLine())
						* rowHeight;
			}
			if (paragraphs.get(i).getHeight() != 0) {
				cy += paragraphs.get(i).getHeight() + space;
			}
		}
		Logger.error("no find");
		return 0;
	}

	/**
	 * Returns 0 for a y below the page's text or when no paragraph has height; otherwise it snaps
	 * y to a line top.
	 */
	public float getYAtPosition(float y, float space, float rowHeight, float tolerance) {
		if (y > lastLineY - firstLineTop) {
			return 0;
		}
		TextLine para = null;
		float cy = getFirstLineTop();
		if (titleFlag) {
			cy += ReadInfoBar.getInstance().getContentOffset();
		}
		for (int i = 0; i < paragraphs.size(); i++) {
			if (paragraphs.get(i).getHeight() == 0) {
				continue;
			}
			para = paragraphs.get(i);
			if ((cy + para.getHeight() + space) >= y) {
				break;
			}
			if (paragraphs.get(i).getHeight() != 0) {
				cy += paragraphs.get(i).getHeight() + space;
			}
		}
		if (para == null) {
			return 0;
		}
		// round up to the next line once most of it is covered
		int idx = (int) ((y - cy) / rowHeight);
		if (((y - cy) % rowHeight) > tolerance * 3f / 4f) {
			idx++;
		}
		if (idx > para.getLineCount() - 1) {
			idx = para.getLineCount() - 1;
		}
		if (idx >= 1) {
			cy += idx * rowHeight;
		}
		return cy;
	}

	/**
	 * Unlike reset, this drops the renderer reference, so renderer-backed calls such as drawPage
	 * and setRenderText do nothing afterwards and hasRenderer returns false.
	 */
	public void clearParagraphs() {
		if (paragraphs != null) {
			paragraphs.clear();
			renderer = null;
		}
		loaded = false;
		drawn = false;
		titleFlag = false;
		firstLineTop = 0f;

		clearSelections();
	}

	/**
	 * True only on titled pages, for points above the first line top plus title height and content
	 * offset.
	 */
	public boolean isInTitle(float y) {
		boolean hit = false;
		if (titleFlag) {
			if (y < (getFirstLineTop() + ReadInfoBar.getInstance().getTitleHeight() + ReadInfoBar.getInstance()
					.getContentOffset())) {
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Maps a y to a paragraph index, a line index and a snapped line y. A y past pageHeight is
	 * first pulled back half a row. Points outside firstLineTop to lastLineY return the all-zero
	 * default Position.
	 */
	public Position findParaInfo(float y, float space, float rowHeight) {

		Position info = new Position();

		if (y > pageHeight) {
			y = pageHeight - rowHeight / 2;
		}

		if ((y > lastLineY) || (y < firstLineTop)) {
			return info;
		}
		float cy = getFirstLineTop() + ReadInfoBar.getInstance().getTitleHeight();
		if (titleFlag) {
			cy += ReadInfoBar.getInstance().getContentOffset();
			if (y <= cy) {
				info.paragraphIndex = 0;
				info.lineIndex = 0;
				info.y = cy;
				return info;
			}
		}

		TextLine para = null;
		int i = 0;
		for (i = 0; i < paragraphs.size(); i++) {
			if (paragraphs.get(i).getHeight() == 0) {
				continue;
			}
			para = paragraphs.get(i);
			// A y exactly on a paragraph's lower boundary is not matched by the 0.001 margin, so
			// it goes to the next paragraph. The scan also stops at a paragraph whose bottom
			// reaches the last row.
			if ((cy + para.getHeight() + space) > (y + 0.001f)) {
				break;
			}
			if ((cy + para.getHeight() + space) > (lastLineY - rowHeight)) {
				break;
			}
			if (paragraphs.get(i).getHeight() != 0) {
				cy += paragraphs.get(i).getHeight() + space;
			}
		}
		if (para == null) {
			return info;
		}
		int idx = 0;
		// If the scan ran off the end, the last paragraph index is used.
		if (i == paragraphs.size()) {
			i--;
			Logger.debug("findParaInfo out of range ...........................................");
		}
		info.paragraphIndex = i;

		// Example: with rowHeight 40 and y - cy = 79.995, idx is 1 with remainder 39.995, within
		// 0.01 of a full row, so it becomes 2. If 3 rows (120) exceed the paragraph height plus
		// 0.1, idx steps back to 1.
		if (y - cy >= para.getLineCount() * rowHeight) {
			idx = para.getLineCount() - para.getStartLine() - 1;
		} else {
			idx = (int) ((y - cy) / rowHeight);
			if (Math.abs((y - cy) % rowHeight - rowHeight) < 0.01) {
				idx++;
			}
		}
		if ((idx + 1) * rowHeight > para.getHeight() + 0.1f) {
			idx--;
		}

		int lineIndex = para.getLineIndexOf(idx >= para.getLineCount() ? para.getLineCount() - 1 : idx);
		if (lineIndex < 0) {
			lineIndex = 0;
		}
		info.lineIndex = lineIndex;
		// Blank paragraphs snap to their bottom edge instead of a line top.
		if (para.isBlank()) {
			info.y = cy + para.getHeight();
		} else {
			info.y = cy + idx * rowHeight;
		}
		return info;
	}

	/**
	 * True when y lies in the paragraph whose bottom plus space passes it, that paragraph has
	 * indent -1, and y - cy + space exceeds its height, which is the gap after it.
	 */
	public boolean isOverflowAt(float y, float space, float rowHeight) {

		if (y > pageHeight) {
			y = pageHeight - rowHeight / 2;
		}

		if ((y > lastLineY - firstLineTop)){
			return false;
		}
		TextLine para = null;
		int i;
		float cy = getFirstLineTop();
		for (i = 0; i < paragraphs.size(); i++) {
			if (paragraphs.get(i).getHeight() == 0) {
				continue;
			}
			para = paragraphs.get(i);
			if ((cy + para.getHeight() + space) > y) {
				break;
			}
			if (paragraphs.get(i).getHeight() != 0) {
				cy += paragraphs.get(i).getHeight() + space;
			}
		}
		if (para != null) {
			if (para.getIndent() == -1) {
				float offset = y - cy + space;
				if (offset > para.getHeight()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Subtracts each paragraph's visible line count (lineCount minus startLine) from lineIndex and
	 * returns the paragraph where the count drops to 0 or below. Example: lineIndex 5 with visible
	 * counts 3 and 4 gives 1. Running past the end returns paragraphs.size().
	 */
	public int getParagraphIndexForLine(int lineIndex) {
		int lines = lineIndex;
		if (paragraphs != null) {
			int i;
			for (i = 0; i < paragraphs.size(); i++) {
				TextLine para = paragraphs.get(i);
				if (i > 0 && shouldSkipLayout(para) && shouldSkipLayout(paragraphs.get(i - 1))) {
					lines += 0;
				} else if (shouldSkipLayout(para)) {
					lines--;
				} else {
					lines -= para.getLineCount() - para.getStartLine();
				}
				if (lines <= 0) {
					return i;
				}
			}
			return i;
		}
		return 0;
	}

	/**
	 * Counts down the same way as getParagraphIndexForLine but returns the line head of the
	 * matched line in that paragraph; with no paragraphs it returns 0.
	 */
	public int findLineHead(int lineIndex) {
		int lines = 0;
		if (paragraphs != null) {
			TextLine para = null;
			int lines1 = lineIndex;
			int i = 0;
			while (paragraphs.size() != 0) {
				if (i >= paragraphs.size()) {
					i = paragraphs.size() - 1;
					int count = paragraphs.get(i).getLineCount() - para.getStartLine();
					if (count == 0) {
						Logger.error("findParaLineHead error line: " + lineIndex);
						return para.getLineHead(para.getLineCount() + lines - 1);
					}
				}
				para = paragraphs.get(i);
				lines1 -= para.getLineCount() - para.getStartLine();

				if (lines1 <= 0) {
					return para.getLineHead(para.getLineCount() + lines1 - 1);
				}
				i++;
			}
		}
		return lines;
	}

	/**
	 * An index past the end falls back to the last paragraph's id.
	 */
	public long getParagraphId(int index) {
		if (paragraphs == null) {
			return 0;
		}
		if (index >= paragraphs.size()) {
			return paragraphs.getLast().getId();
		}
		return paragraphs.get(index).getId();
	}

	/**
	 * The paragraph index is clamped into range. A negative index starts at character 10, or at
	 * the text end if the text is shorter. A length of -1 means no cap, and carriage returns
	 * become spaces.
	 */
	public String getParagraphText(int para, int index, int length) {
		if (paragraphs == null) {
			return null;
		}
		if (para < 0) {
			para = 0;
		}
		if (para >= paragraphs.size()) {
			para = paragraphs.size() - 1;
		}
		TextLine p = paragraphs.get(para);
		if (p.isBlank()) {
			return "";
		}
		if (index < 0) {
			index = p.getText().length() > 10 ? 10 : p.getText().length();
			Logger.error("index == -1");
		}
		String result = p.getText().substring(index);
		if (length != -1 && result.length() > length) {
			result = result.substring(0, length);
		}
		result = result.replace('\r', ' ');

		return result;
	}

	/**
	 * Id of the first line shown on the page, or the paragraph's own id when it has no lines or is
	 * blank.
	 */
	public long getFirstLineId() {
		if (paragraphs == null || paragraphs.size() == 0) {
			return 0;
		}
		TextLine p = paragraphs.get(0);
		if (p.getLineCount() == 0 || p.isBlank()) {
			return p.getId();
		}
		return p.getIdAt(p.getStartLine());
	}

	public long getFirstVisibleId() {

		if (paragraphs == null || paragraphs.size() == 0) {
			return 0;
		}
		for (int i = 0; i < paragraphs.size(); i++) {
			if (paragraphs.get(i).getLineCount() != 0) {
				return paragraphs.get(i).getIdAt(paragraphs.get(i).getStartLine());
			}
		}
		return 0;
	}

	public long getLastLineId() {
		if (paragraphs == null || paragraphs.size() == 0) {
			return 0;
		}
		TextLine p = paragraphs.getLast();

		return p.getLastId();
	}

	/**
	 * Returns -1 for a paragraph index past the end or for a blank paragraph, instead of clamping
	 * like the neighbouring getters.
	 */
	public long getLineId(int para, int index, boolean reverse) {
		if (paragraphs == null) {
			return -1;
		}
		if (para < 0) {
			para = 0;
		}
		if (para >= paragraphs.size()) {
			return -1;
		}
		TextLine p = paragraphs.get(para);
		return p.isBlank() ? -1 : p.getIdAtOffset(index, reverse);
	}

	public int getCharOffset(int para, int index, float x) {
		if (paragraphs == null) {
			return 0;
		}
		if (para < 0) {
			para = 0;
		}
		if (para >= paragraphs.size()) {
			para = paragraphs.size() - 1;
		}
		TextLine p = paragraphs.get(para);
		// Blank paragraphs give -1; the others ask the paragraph for the line at that index and x.
		return p.isBlank() ? -1 : p.getLineAtY(index, x);
	}

	public float getLineY(int para, int index, float x) {
		if (paragraphs == null) {
			return 0;
		}
		if (para < 0) {
			para = 0;
		}
		if (para >= paragraphs.size()) {
			para = paragraphs.size() - 1;
		}
		TextLine p = paragraphs.get(para);
		// Blank paragraphs give x back as a whole number; getLineOffset does the same.
		return p.isBlank() ? (int) x : p.getYAt(index, x);
	}

	public float getLineOffset(int para, int index, float x, int step) {
		if (paragraphs == null) {
			return 0;
		}
		if (para < 0) {
			para = 0;
		}
		if (para >= paragraphs.size()) {
			para = paragraphs.size() - 1;
		}
		TextLine p = paragraphs.get(para);
		return p.isBlank() ? (int) x : p.getYAtLine(contentWidth, index, x, step, useAltLayout);
	}

	public boolean onTouch(Context c, MotionEvent event) {
		return false;
	}

	public void setFirstPara(boolean firstPara) {
		this.firstPara = firstPara;
	}

	public boolean hasRenderer() {
		return renderer != null && renderer.getContent() != null;
	}

	public void releaseRenderer() {
		if (renderer != null) {
			renderer.clear();
		}
	}

	/**
	 * Erases to color 0 (fully transparent); null or recycled bitmaps are skipped.
	 */
	public static void clearBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.eraseColor(0);
		}
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean hasTitle() {
		return titleFlag;
	}

	public boolean isRendered() {
		if (renderer != null) {
			return renderer.isLastestPage();
		}
		return false;
	}

	public void setRenderEnabled(boolean enabled) {
		if (renderer != null) {
			renderer.setLastestPage(enabled);
		}
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * Keeps one entry per pageIndex: an existing entry has its range overwritten instead of a
	 * second one being added.
	 */
	public void addSelection(int pageIndex, int rectIndex, int glyphIndex) {
		if (selections == null) {
			selections = new ArrayList<ReadPosition>();
		}
		if (selections != null) {
			int size = selections.size();
			for (int i = 0; i < size; i++) {
				ReadPosition pos = selections.get(i);
				if (pos.getPageIndex() == pageIndex) {
					pos.setRange(rectIndex, glyphIndex);
					return;
				}
			}
			ReadPosition pos = new ReadPosition();
			pos.setPageIndex(pageIndex);
			pos.setRange(rectIndex, glyphIndex);
			selections.add(pos);
		}
	}

	public void setTolerance(float tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * Returns, as text, the page index of the first entry whose start is within tolerance of x and
	 * whose end is within tolerance of y. Tolerance is 0 until setTolerance is called.
	 */
	public String getSelectionAt(float x, float y) {
		if (selections == null) {
			return null;
		}
		int size = selections.size();
		for (int i = 0; i < size; i++) {
			ReadPosition pos = selections.get(i);

			if (Math.abs(pos.getStart() - x) <= tolerance && Math.abs(pos.getEnd() - y) <= tolerance) {
				return String.valueOf(pos.getPageIndex());
			}
		}
		return null;
	}

}
