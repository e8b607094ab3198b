package com.cloud.reader.bookread.text.layout;

import android.graphics.Paint;

import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.setting.ReadSettings;

/**
 * What a paragraph is wrapped with: the paint, the view width and the extra space between
 * characters. The text runs from PageView.leftMargin to the view width less PageView.rightMargin,
 * and in page-turning mode 1 also less the book edges of LayoutRects.
 */
public class TextConstants {

    /**
     * An x position that was not measured; ReadInfoBar.layoutText starts no new line after it.
     */
    public static final int UNSET_WIDTH = -1;

    private final Paint paint;
    private final int viewWidth;
    private final int hSpace;

    public TextConstants(Paint paint, int viewWidth, int hSpace) {
        this.paint = paint;
        this.viewWidth = viewWidth;
        this.hSpace = hSpace;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getHSpace() {
        return hSpace;
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    /**
     * Width available to one line of text.
     */
    public int getLineWidth() {
        int width = viewWidth - PageView.leftMargin - PageView.rightMargin;
        if (ReadSettings.getInstance().getPageTurningMode() == 1) {
            android.graphics.Rect rect = LayoutRects.getContentRect();
            width -= rect.left + rect.right;
        }
        return width;
    }
}
