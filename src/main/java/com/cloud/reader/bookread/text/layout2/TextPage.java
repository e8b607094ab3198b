/*
 * Holds one laid-out text page and draws it: page characters with an x,y pair per character,
 * keyword characters in their own colour, line segments, coloured rectangles, images and note
 * icons. reset() must run before filling, since it creates the lists and arrays that the add
 * methods and getters rely on, and the add methods drop input while their list is null. Both draw
 * methods translate the canvas, layer everything through drawContent, then restore it; the XY
 * variant also draws the header and progress percent. The text string, percent and header choice
 * are cached after the first draw; clear() drops all three, reset() only the text string.
 */
package com.cloud.reader.bookread.text.layout2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.cloud.logging.Logger;
import com.cloud.reader.bookread.text.layout.ReadInfoBar;
import com.cloud.reader.bookread.text.readfile.TextLine;
import com.cloud.reader.common.BitmapUtil;
import com.cloud.reader.util.AppUtils;
import com.talvevik.android.env.EnvUIChanger;
import com.talvevik.android.env.widget.XViewCall;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class TextPage implements Serializable {
	private static final long serialVersionUID = 2L;
	private StringBuffer content;
	/**
	 * Two floats, x then y, per character of content, handed to drawPosText, so it must hold at
	 * least twice as many floats as content has characters. reset() allocates it once and later
	 * pages reuse it.
	 */
	private float[] positon;
	private ArrayList<ImageDrawInfo> imgDrawInfoList;
	private ArrayList<NoteImageInfo> noteImgList;

	private ImageDrawInfo imgAdDrawInfo;

	private ArrayList<ColorRect> colorRects;

	/**
	 * When true, drawPercent uses fileLength as the page position, so the page shows 100.0%.
	 */
	private boolean isLastestPage;

	/**
	 * Denominator of the progress percent; zero logs an error and shows 0.0%.
	 */
	private long fileLength;

	// for keyword
	private StringBuffer keyWordString;
	private int keyWordColor;
	/**
	 * x,y pairs for keyWordString, character i at indexes 2i and 2i+1.
	 */
	private float[] keyWordPos;
	/**
	 * Segment endpoints for drawLines, four floats (x0, y0, x1, y1) per line.
	 */
	private float[] linePos;

	/**
	 * Number of segments drawn from linePos; zero skips drawLines.
	 */
	private int lineCount = 0;

	private boolean isNeedDrawMarkIcon = false;

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	private String chapterName = "";

	public void setChapterName(String name) {
		chapterName = name;
	}

	public void setNeedDrawMarkIcon(boolean needDrawMarkIcon) {
		isNeedDrawMarkIcon = needDrawMarkIcon;
	}

	/**
	 * Creates missing containers but keeps existing ones and their contents, so a page object can
	 * be refilled without new allocations; emptying is clear()'s job. Nulling drawString makes the
	 * next draw rebuild the text from content, while the cached percent is kept.
	 */
	public void reset() {
		isLastestPage = false;
		drawBookName = false;
		if (colorRects == null)
			colorRects = new ArrayList<ColorRect>();
		if (imgDrawInfoList == null)
			imgDrawInfoList = new ArrayList<ImageDrawInfo>();
		if (noteImgList == null)
			noteImgList = new ArrayList<NoteImageInfo>();
		if (keyWordPos == null)
			keyWordPos = new float[2];

		if (positon == null)
			positon = new float[818 * 4];

		if (content == null)
			content = new StringBuffer();

		drawString = null;
		lineCount = 0;
	}

	/**
	 * Drops image references without recycling their bitmaps, unlike clear(). The lists must
	 * already exist, so reset() has to have run.
	 */
	public void clearImages() {
		noteImgList.clear();
		imgDrawInfoList.clear();
		imgAdDrawInfo = null;
	}

	/**
	 * Empties the page and recycles image bitmaps, and note bitmaps only when flagged for
	 * recycling. Resetting percent and drawBookName makes the next drawPercent recompute both.
	 * Buffers and lists stay allocated for reuse.
	 */
	public void clear() {
		isLastestPage = false;
		if (content != null)
			content.delete(0, content.length());
		if (keyWordString != null)
			keyWordString.delete(0, keyWordString.length());

		if (colorRects != null)
			colorRects.clear();
		if (imgDrawInfoList != null) {
			for (ImageDrawInfo imageDrawInfo : imgDrawInfoList) {
				imageDrawInfo.recycle();
			}
			imgDrawInfoList.clear();
		}

		imgAdDrawInfo = null;
		if (noteImgList != null) {
			for (NoteImageInfo noteImageInfo : noteImgList) {
				noteImageInfo.recycle();
			}
			noteImgList.clear();
		}

		drawString = null;
		lineCount = 0;
		percent = null;
		drawBookName = false;
	}

	/**
	 * Removes notes and rectangles without recycling any bitmaps.
	 */
	public void clearNotesAndRects() {
		if (noteImgList != null)
			noteImgList.clear();
		if (colorRects != null)
			colorRects.clear();
	}

	/**
	 * Live buffer filled by the layout; its characters must stay in step with getPositions().
	 * Changes made after the first draw are not drawn until reset() or clear() drops the cached
	 * drawString.
	 */
	public StringBuffer getContent() {
		return content;
	}

	public float[] getPositions() {
		return positon;
	}

	public class ColorRect implements Serializable {
		public PageRect rect;
		public int color;

		public ColorRect(RectF rect, int color) {
			super();
			// Copies the coordinates into a PageRect, so the rect serializes and later changes to
			// the caller's RectF don't move it.
			this.rect = new PageRect(rect.left, rect.top, rect.right, rect.bottom);
			this.color = color;
		}
	}

	public class ImageDrawInfo implements Serializable {
		protected String destShortPath;
		protected String filePath;
		protected String assistantPath;
		protected float positionX;
		protected float positionY;
		/**
		 * Transient: a deserialized page has no bitmap here until setBitmap is called again.
		 */
		protected transient Bitmap bitmap;

		public ImageDrawInfo(String destShortPath, String filePath, String assistantPath) {
			super();
			this.destShortPath = destShortPath;
			this.filePath = filePath;
			this.assistantPath = assistantPath;
		}

		public void setPosition(float xPosition, float yPosition) {
			positionX = xPosition;
			positionY = yPosition;
		}

		public String getDestShortPath() {
			return destShortPath;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getAssistantPath() {
			return assistantPath;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Recycles only a bitmap that BitmapUtil doesn't report as recycled, and nulls the
		 * reference afterwards.
		 */
		public void recycle() {
			if (!BitmapUtil.isBitmapRecycled(bitmap)) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	public class NoteImageInfo implements Serializable {
		protected float positionX;
		protected float positionY;
		protected transient Bitmap bitmap;
		/**
		 * When false, recycle() leaves the bitmap untouched, so clear() does not free it.
		 */
		protected boolean isNeedRecyle;

		public NoteImageInfo(Bitmap bitmap, float xPosition, float yPosition, boolean isNeedRecyle) {
			super();
			this.positionX = xPosition;
			this.positionY = yPosition;
			this.bitmap = bitmap;
			this.isNeedRecyle = isNeedRecyle;
		}

		protected void recycle() {
			if (isNeedRecyle) {
				if (!BitmapUtil.isBitmapRecycled(bitmap)) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}

	public void addColorRect(ColorRect colorRect) {
		if (colorRects != null) {
			colorRects.add(colorRect);
		}
	}

	public void addImageDrawInfo(ImageDrawInfo info) {
		if (imgDrawInfoList == null || info == null) {
			return;
		}
		imgDrawInfoList.add(info);
	}

	public void addNoteImageInfo(NoteImageInfo info) {
		if (noteImgList == null || info == null) {
			return;
		}
		noteImgList.add(info);
	}

	public void setLastestPage(boolean isLastestPage) {
		this.isLastestPage = isLastestPage;
	}

	public boolean isLastestPage() {
		return isLastestPage;
	}

	public void setKeyWordColor(int color) {
		keyWordColor = color;
	}

	/**
	 * Appends the character and stores its position after it: with two characters already present,
	 * room for 6 floats is requested and the new x,y land at indexes 4 and 5. keyWordPos from
	 * reset() starts at two floats, so the growth step runs before each write.
	 */
	public void addKeyWordChar(char keyChar, float xPosition, float yPosition) {
		if (keyWordString == null)
			keyWordString = new StringBuffer();
		if (keyWordPos == null)
			keyWordPos = new float[20 * 3];
		keyWordPos = AppUtils.ensureCapacity(keyWordPos, (keyWordString.length() + 1) * 2);

		keyWordString.append(keyChar);
		keyWordPos[2 * (keyWordString.length() - 1)] = xPosition;
		keyWordPos[2 * (keyWordString.length() - 1) + 1] = yPosition;
	}

	/**
	 * save/translate/restore keeps the offset from leaking into later drawing on this canvas; no
	 * header or percent is drawn here.
	 */
	public void drawWithOffsetY(Canvas canvas, EnvUIChanger<View, XViewCall<View>> helper, float offsetY, Paint paint,
			boolean drawReadInfo) {
		canvas.save();
		canvas.translate(0, offsetY);
		drawContent(canvas, helper, paint, drawReadInfo);
		canvas.restore();
	}

	public void drawWithOffsetXY(Canvas canvas, EnvUIChanger<View, XViewCall<View>> helper, float offsetX,
			float offsetY, Paint paint, boolean drawReadInfo, LinkedList<TextLine> textLines) {
		canvas.save();
		canvas.translate(offsetX, offsetY);
		drawContent(canvas, helper, paint, drawReadInfo);

		// The first text line supplies the file position for the percent; with no lines the page
		// is treated as the book's start.
		if (textLines != null && textLines.size() != 0)
			drawPercent(textLines.get(0), canvas, helper);
		else
			drawPercent(null, canvas, helper);
		canvas.restore();
	}

	/**
	 * Draw order is the layering: info bar, rectangles, keyword text, lines, images, ad image,
	 * note images, then the page text on top. When helper is non-null, both text strings pass
	 * through helper.zh2Hant before drawing.
	 */
	private void drawContent(Canvas canvas, EnvUIChanger<View, XViewCall<View>> helper, Paint paint,
			boolean drawReadInfo) {
		if (drawReadInfo) {
			ReadInfoBar.getInstance().drawTextLines(canvas, helper);
		}
		if (colorRects != null && colorRects.size() != 0)
			drawColorRects(canvas, paint);

		if (keyWordString != null)
			drawKeyWords(canvas, helper, paint);
		if (lineCount > 0)
			drawLines(canvas, paint);
		if (imgDrawInfoList != null && imgDrawInfoList.size() > 0)
			drawImages(canvas, paint);

		if (imgAdDrawInfo != null && !BitmapUtil.isBitmapRecycled(imgAdDrawInfo.bitmap))
			canvas.drawBitmap(imgAdDrawInfo.bitmap, imgAdDrawInfo.positionX, imgAdDrawInfo.positionY, paint);

		if (noteImgList != null && noteImgList.size() > 0)
			drawNoteImages(canvas, paint);
		// Builds the string once and reuses it on later frames until reset() or clear() nulls it.
		if (drawString == null)
			drawString = content.toString();
		canvas.drawPosText(helper == null ? drawString : String.valueOf(helper.zh2Hant(drawString)), positon, paint);
	}

	String drawString = null;
	/**
	 * Null until the first drawPercent; then fixed, along with drawBookName, until clear().
	 */
	Float percent = null;
	private boolean drawBookName = false;

	private void drawPercent(TextLine line, Canvas canvas, EnvUIChanger<View, XViewCall<View>> helper) {
		if (percent == null) {
			long pagePosition = 0;
			if (line != null)
				pagePosition = line.getFilePosition(line.getStartOffset());
			// A position of 3 or less with the line starting at offset 0, or no line at all,
			// counts as the book's start and gets the footer instead of the chapter title.
			if (pagePosition <= 3 && (line == null || line.getStartOffset() == 0)) {
				drawBookName = true;
				ReadInfoBar.getInstance().drawFooter(canvas, helper);
			} else {
				ReadInfoBar.getInstance().drawTitle(canvas, helper, chapterName);
			}
			if (isLastestPage)
				pagePosition = fileLength;
			// Example: position 500 with fileLength 1500 gives 33.33..., shown as 33.3%.
			if (fileLength == 0) {
				Logger.error("fileLength = 0 !");
				percent = 0.0f;
			} else
				percent = (pagePosition * 100f) / fileLength;
		} else {
			// Repeats the choice made on the first draw, so the header stays the same.
			if (!drawBookName) {
				ReadInfoBar.getInstance().drawTitle(canvas, helper, chapterName);
			} else {
				ReadInfoBar.getInstance().drawFooter(canvas, helper);
			}
		}
		// ###0.0 keeps one decimal and no grouping, e.g. 100.0 on the last page.
		String percentText = new DecimalFormat("###0.0").format(percent);
		percentText = percentText + "%";
		ReadInfoBar.getInstance().drawClock(canvas, percentText, false);
	}

	private void drawImages(Canvas canvas, Paint paint) {
		for (ImageDrawInfo imageDrawInfo : imgDrawInfoList) {
			if (!BitmapUtil.isBitmapRecycled(imageDrawInfo.bitmap))
				canvas.drawBitmap(imageDrawInfo.bitmap, imageDrawInfo.positionX, imageDrawInfo.positionY, paint);
		}
	}

	private void drawNoteImages(Canvas canvas, Paint paint) {
		for (NoteImageInfo imageDrawInfo : noteImgList) {
			if (!BitmapUtil.isBitmapRecycled(imageDrawInfo.bitmap))
				canvas.drawBitmap(imageDrawInfo.bitmap, imageDrawInfo.positionX, imageDrawInfo.positionY, paint);
		}
	}

	/**
	 * The paint's colour is restored so the text drawn later keeps its own colour.
	 */
	private void drawColorRects(Canvas canvas, Paint paint) {
		int oldColor = paint.getColor();
		for (ColorRect cRect : colorRects) {
			paint.setColor(cRect.color);
			canvas.drawRect(cRect.rect, paint);
		}
		paint.setColor(oldColor);
	}

	/**
	 * The count is in floats, not lines: three lines use 12 values of linePos.
	 */
	private void drawLines(Canvas canvas, Paint paint) {
		canvas.drawLines(linePos, 0, lineCount * 2 * 2, paint);
	}

	/**
	 * Keyword characters are drawn at their own positions in keyWordColor; the old colour is put
	 * back so the page text keeps its original colour.
	 */
	private void drawKeyWords(Canvas canvas, EnvUIChanger<View, XViewCall<View>> helper, Paint paint) {
		int oldColor = paint.getColor();
		paint.setColor(keyWordColor);
		String key = keyWordString.toString();
		canvas.drawPosText(helper == null ? key : String.valueOf(helper.zh2Hant(key)), keyWordPos, paint);
		paint.setColor(oldColor);
	}
}
