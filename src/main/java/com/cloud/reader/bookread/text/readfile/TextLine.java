package com.cloud.reader.bookread.text.readfile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.bookread.text.layout.ReadInfoBar;
import com.cloud.reader.bookread.text.layout.TextConstants;
import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.bookread.text.layout2.TextPage;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.textreader.storage.CharPositionMap;
import com.cloud.textreader.storage.CharsetTextReader;
import com.cloud.textreader.storage.TextReader;

import java.io.IOException;

/**
 * One paragraph of a chapter (one line of the text file), wrapped into display lines. beginIndex
 * is the first line shown on the page that holds the paragraph (also called its start line), and
 * lastIndex the first line that no longer fitted, or -1 when the paragraph ends on the page. Ids
 * are byte positions in the file: the paragraph's id is the position where it starts.
 */
public class TextLine {

	private static Paint handlePaint;
	private static Bitmap startHandle;
	private static Bitmap endHandle;

	private String text = "";
	/** Byte positions of the characters; null for text that is not read from a file. */
	private CharPositionMap positions;
	/** Whitespace characters cut from the front of the line read. */
	private int skipped = 0;
	private long startPosition = 0;
	private long endPosition = 0;
	private int charOffset = 0;
	private boolean title = false;
	private boolean special = false;
	private float specialHeight = 0;

	private TextConstants constants;
	private int indentMode;
	private int vSpace;
	private float wrappedSize = -1;
	/** Char index where each line starts; one more entry holds the text length. */
	private int[] lineStarts = new int[] { 0 };
	private int lineCount = 0;
	/** x of each character from the text's left edge, and its width. */
	private float[] xs = new float[0];
	private float[] widths = new float[0];

	private int beginIndex = 0;
	private int lastIndex = -1;
	private int laidLines = 0;
	private float lineHeight = 0;
	private boolean dirty = false;

	private TextLine() {
	}

	public TextLine(TextLine other) {
		this.text = other.text;
		this.positions = other.positions;
		this.skipped = other.skipped;
		this.startPosition = other.startPosition;
		this.endPosition = other.endPosition;
		this.charOffset = other.charOffset;
		this.title = other.title;
		this.special = other.special;
		this.specialHeight = other.specialHeight;
		this.constants = other.constants;
		this.indentMode = other.indentMode;
		this.vSpace = other.vSpace;
		this.wrappedSize = other.wrappedSize;
		this.lineStarts = other.lineStarts;
		this.lineCount = other.lineCount;
		this.xs = other.xs;
		this.widths = other.widths;
		this.beginIndex = other.beginIndex;
		this.lastIndex = other.lastIndex;
		this.laidLines = other.laidLines;
		this.lineHeight = other.lineHeight;
		this.dirty = other.dirty;
	}

	/**
	 * Reads the next paragraph from the reader. With endPos above the reader's pointer, reading
	 * stops there (used when paragraphs are read backwards). Returns null at the end of the text.
	 */
	public static TextLine create(TextReader reader, TextConstants constants, ReadSettings settings, String path,
			String chapterPath, int charOffset, long endPos) throws IOException {
		long start = reader.getPointer();
		String line;
		CharPositionMap map = null;
		if (reader instanceof CharsetTextReader) {
			map = ((CharsetTextReader) reader).getLine(endPos);
			line = map == null ? null : map.getText();
		} else {
			StringBuffer buffer = reader.readLine();
			line = buffer == null ? null : buffer.toString();
		}
		if (line == null) {
			return null;
		}
		TextLine result = new TextLine();
		result.positions = map;
		result.startPosition = start;
		result.endPosition = reader.getPointer();
		result.init(line, constants, settings, charOffset);
		return result;
	}

	/**
	 * A chapter title: drawn by ReadInfoBar, not part of the page text.
	 */
	public static TextLine create(StringBuffer buffer, TextConstants constants, ReadSettings settings, String path,
			String chapterPath, int charOffset, long endPos) {
		TextLine result = new TextLine();
		result.title = true;
		result.endPosition = 0;
		result.init(buffer.toString(), constants, settings, charOffset);
		return result;
	}

	private void init(String line, TextConstants constants, ReadSettings settings, int charOffset) {
		int start = 0;
		int end = line.length();
		while (start < end && isSpace(line.charAt(start))) {
			start++;
		}
		while (end > start && isSpace(line.charAt(end - 1))) {
			end--;
		}
		this.skipped = start;
		this.text = line.substring(start, end);
		this.constants = constants;
		this.charOffset = charOffset;
		this.indentMode = title ? 0 : settings.getIndentMode();
		this.vSpace = settings.getCurrentVSpace();
		wrap(constants.getPaint());
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0x3000 || c == 0xA0 || c == 0xFEFF;
	}

	private static boolean isLatin(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '\'' || c == '-';
	}

	/**
	 * Characters that may not start a line.
	 */
	private static boolean isClosing(char c) {
		return "，。、；：？！）》」』”’,.;:?!)]}".indexOf(c) >= 0;
	}

	/**
	 * Breaks the text into lines no wider than the constants allow. Latin words move whole to the
	 * next line when they fit on one, and closing punctuation stays on the line it follows.
	 */
	private void wrap(Paint paint) {
		int length = text.length();
		float hSpace = constants.getHSpace();
		float lineWidth = constants.getLineWidth();
		wrappedSize = paint.getTextSize();
		lineHeight = wrappedSize + vSpace;
		widths = new float[length];
		xs = new float[length];
		if (length == 0) {
			lineStarts = new int[] { 0 };
			lineCount = 0;
			return;
		}
		paint.getTextWidths(text, 0, length, widths);
		float indent = indentMode > 0 ? indentMode * (paint.measureText("\u3000") + hSpace) : 0;
		int[] starts = new int[length + 1];
		int count = 0;
		starts[count++] = 0;
		float x = indent;
		int lineStart = 0;
		int i = 0;
		while (i < length) {
			float w = widths[i];
			// a space at the end of a line hangs past the edge rather than starting the next line
			if (x + w > lineWidth && i > lineStart && !isClosing(text.charAt(i)) && text.charAt(i) != ' ') {
				int breakAt = i;
				// a Latin word is not split when it started after a space on this line
				if (isLatin(text.charAt(i)) && isLatin(text.charAt(i - 1))) {
					int k = i - 1;
					while (k > lineStart && isLatin(text.charAt(k - 1))) {
						k--;
					}
					if (k > lineStart) {
						breakAt = k;
					}
				}
				starts[count++] = breakAt;
				lineStart = breakAt;
				x = 0;
				i = breakAt;
				continue;
			}
			xs[i] = x;
			x += w + hSpace;
			i++;
		}
		lineCount = count;
		lineStarts = new int[count + 1];
		System.arraycopy(starts, 0, lineStarts, 0, count);
		lineStarts[count] = length;
	}

	private void rewrapIfNeeded(Paint paint) {
		if (dirty || paint.getTextSize() != wrappedSize) {
			Paint measure = new Paint(constants.getPaint());
			measure.setTextSize(paint.getTextSize());
			wrap(measure);
			dirty = false;
			if (beginIndex > lineCount) {
				beginIndex = lineCount;
			}
		}
	}

	/**
	 * Lays the lines from beginIndex onto the page with the first baseline at offset, until a
	 * baseline would pass pageHeight. Body text goes into the page's text and positions; a title
	 * goes to ReadInfoBar. Returns the baseline below the last line laid.
	 */
	public float layoutWithWrap(PageLayout page, Paint paint, float offset, boolean setSpace, int pageHeight,
			boolean alt) {
		rewrapIfNeeded(paint);
		float left = PageView.leftMargin;
		if (title) {
			float[] lineXs = new float[text.length()];
			for (int i = 0; i < lineXs.length; i++) {
				lineXs[i] = left + xs[i];
			}
			laidLines = lineCount;
			lastIndex = -1;
			return ReadInfoBar.getInstance().layoutText(text, lineXs, offset, lineHeight);
		}
		TextPage renderer = page.getRenderer();
		StringBuffer content = renderer == null ? null : renderer.getContent();
		float[] pagePositions = renderer == null ? null : renderer.getPositions();
		float y = offset;
		laidLines = 0;
		lastIndex = -1;
		for (int line = beginIndex; line < lineCount; line++) {
			int from = lineStarts[line];
			int to = lineStarts[line + 1];
			if (y > pageHeight || (content != null && (content.length() + to - from) * 2 > pagePositions.length)) {
				lastIndex = line;
				break;
			}
			if (content != null) {
				for (int i = from; i < to; i++) {
					int index = content.length();
					content.append(text.charAt(i));
					pagePositions[index * 2] = left + xs[i];
					pagePositions[index * 2 + 1] = y;
				}
			}
			y += lineHeight;
			laidLines++;
		}
		return y;
	}

	/**
	 * The height the lines from beginIndex take below offset, without touching the page text.
	 */
	public float layoutSimple(PageLayout page, Paint paint, float offset, int pageHeight, boolean alt) {
		rewrapIfNeeded(paint);
		if (title) {
			return offset + lineCount * lineHeight;
		}
		float y = offset;
		for (int line = beginIndex; line < lineCount && y <= pageHeight; line++) {
			y += lineHeight;
		}
		return y;
	}

	/**
	 * Wraps again when fontSizePx differs from the size the lines were measured with, and then
	 * returns the new line count; 0 when the lines stand.
	 */
	public int measureLines(int fontSizePx, String path) {
		if (fontSizePx == (int) wrappedSize) {
			return 0;
		}
		Paint measure = new Paint(constants.getPaint());
		measure.setTextSize(fontSizePx);
		wrap(measure);
		return lineCount;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public String getText() {
		return text;
	}

	/**
	 * The text from the start of the given line.
	 */
	public String getTextFrom(int line) {
		return text.substring(getCharOffsetAt(line));
	}

	/**
	 * Char index where the given line starts.
	 */
	public int getCharOffsetAt(int line) {
		if (line < 0) {
			return 0;
		}
		return line >= lineCount ? text.length() : lineStarts[line];
	}

	public int getLineStart(int line) {
		return getCharOffsetAt(line);
	}

	public int getLineHead(int line) {
		return getCharOffsetAt(line);
	}

	public long getStartPosition() {
		return startPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	/**
	 * Count of characters read before the following paragraph.
	 */
	public int getStartCharOffset() {
		return charOffset + text.length();
	}

	/**
	 * Count of characters read before this paragraph.
	 */
	public int getEndCharOffset() {
		return charOffset;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex < 0 ? 0 : beginIndex;
	}

	public int getStartLine() {
		return beginIndex;
	}

	public void setStartLine(int startLine) {
		setBeginIndex(startLine > lineCount ? lineCount : startLine);
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public int getLineCount() {
		return lineCount;
	}

	/**
	 * Char index of the first line shown.
	 */
	public int getStartOffset() {
		return getCharOffsetAt(beginIndex);
	}

	/**
	 * Height of the lines laid on the page.
	 */
	public float getHeight() {
		return laidLines * lineHeight;
	}

	/**
	 * -1 for a body paragraph, which gets the paragraph distance below it; 0 for titles and blank
	 * lines.
	 */
	public int getIndent() {
		return (title || lineCount == 0) ? 0 : -1;
	}

	public long getId() {
		return startPosition;
	}

	/**
	 * Byte position of the character at the given index.
	 */
	public long getFilePosition(int index) {
		if (positions == null) {
			return startPosition;
		}
		if (index < 0) {
			index = 0;
		} else if (index > text.length()) {
			index = text.length();
		}
		return positions.getCharLocation(skipped + index);
	}

	/**
	 * Byte position where the given line starts.
	 */
	public long getIdAt(int line) {
		return getFilePosition(getCharOffsetAt(line));
	}

	/**
	 * Byte position just after the text shown on the page.
	 */
	public long getLastId() {
		if (lastIndex == -1) {
			return positions == null ? endPosition : getFilePosition(text.length());
		}
		return getIdAt(lastIndex);
	}

	/**
	 * Byte position of the character at index. Callers asking for the end of a range (reverse)
	 * pass the index after its last character; an index past the text gives its end.
	 */
	public long getIdAtOffset(int index, boolean reverse) {
		return getFilePosition(index);
	}

	/**
	 * Line index of the given visible line, counted from beginIndex.
	 */
	public int getLineIndexOf(int visibleLine) {
		int line = beginIndex + visibleLine;
		if (line >= lineCount) {
			line = lineCount - 1;
		}
		return line < 0 ? 0 : line;
	}

	private int lineOfChar(int charIndex) {
		for (int line = lineCount - 1; line > 0; line--) {
			if (lineStarts[line] <= charIndex) {
				return line;
			}
		}
		return 0;
	}

	/**
	 * Char index under x on the line that starts at (or holds) the char index lineStart.
	 */
	public int getLineAtY(int lineStart, float x) {
		if (lineCount == 0) {
			return 0;
		}
		int line = lineOfChar(lineStart);
		int from = lineStarts[line];
		int to = lineStarts[line + 1];
		float left = PageView.leftMargin;
		int result = from;
		for (int i = from; i < to; i++) {
			if (left + xs[i] <= x) {
				result = i;
			} else {
				break;
			}
		}
		return result;
	}

	/**
	 * Left x of the character under x on that line.
	 */
	public float getYAt(int lineStart, float x) {
		if (lineCount == 0) {
			return x;
		}
		return PageView.leftMargin + xs[getLineAtY(lineStart, x)];
	}

	/**
	 * Right x of the character under x on that line, at most width; fallback is the width taken
	 * for a character that was not measured.
	 */
	public float getYAtLine(int width, int lineStart, float x, int fallback, boolean alt) {
		if (lineCount == 0) {
			return x;
		}
		int i = getLineAtY(lineStart, x);
		float w = i < widths.length ? widths[i] : fallback;
		float right = PageView.leftMargin + xs[i] + w;
		return width > 0 && right > width ? width : right;
	}

	/**
	 * Right end of the text of the given line, from the left edge of the view.
	 */
	public float getLineWidth(int line) {
		if (line < 0 || line >= lineCount || lineStarts[line + 1] == lineStarts[line]) {
			return 0;
		}
		int last = lineStarts[line + 1] - 1;
		return PageView.leftMargin + xs[last] + widths[last];
	}

	/**
	 * Left x of the given line, from the left edge of the view; the first line is indented.
	 */
	public float getLineX(int line) {
		if (isBlankLine(line)) {
			return PageView.leftMargin;
		}
		return PageView.leftMargin + xs[lineStarts[line]];
	}

	public boolean isBlankLine(int line) {
		return line < 0 || line >= lineCount || lineStarts[line + 1] == lineStarts[line];
	}

	public boolean isTitle() {
		return title;
	}

	public boolean isTitleLine() {
		return title;
	}

	public boolean isBlank() {
		return text.length() == 0;
	}

	/**
	 * True when the paragraph continues on the next page.
	 */
	public boolean isWrapped() {
		return lastIndex != -1;
	}

	/**
	 * A paragraph that is drawn as a whole block (an image) rather than as lines; plain text has
	 * none.
	 */
	public boolean isSpecial() {
		return special;
	}

	public float getSpecialHeight() {
		return specialHeight;
	}

	public static void setPaint(Paint paint) {
		if (handlePaint == null || paint.getTextSize() != handlePaint.getTextSize()) {
			handlePaint = new Paint(paint);
			startHandle = null;
			endHandle = null;
		}
	}

	/**
	 * The drag handle at the start of a selection: a round knob above a stem, sized to the text.
	 */
	public static Bitmap getStartHandle() {
		if (startHandle == null) {
			startHandle = createHandle(true);
		}
		return startHandle;
	}

	public static Bitmap getEndHandle() {
		if (endHandle == null) {
			endHandle = createHandle(false);
		}
		return endHandle;
	}

	private static Bitmap createHandle(boolean start) {
		float size = handlePaint != null ? handlePaint.getTextSize() : 36f;
		int radius = Math.max(4, (int) (size / 4));
		int width = radius * 2;
		int height = (int) size + radius * 2;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(ApplicationInit.getNoteColors()[ReadSettings.getInstance().getDefaultNoteColor()]);
		paint.setStrokeWidth(Math.max(2, radius / 2));
		if (start) {
			canvas.drawCircle(radius, radius, radius, paint);
			canvas.drawLine(radius, radius, radius, height, paint);
		} else {
			canvas.drawLine(radius, 0, radius, height - radius, paint);
			canvas.drawCircle(radius, height - radius, radius, paint);
		}
		return bitmap;
	}
}
