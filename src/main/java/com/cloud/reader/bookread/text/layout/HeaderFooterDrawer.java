/*
 * Static helpers that draw a status band made of text and a battery icon. The low-level methods,
 * drawTextInRect, drawCenteredText and drawBattery, do only geometry inside a band of given width,
 * height and padding, and shift the result down by the offset they are passed. drawHeader,
 * drawFooter and drawProgressBar are the reader-page entry points: they do nothing unless
 * TextStyles.isFlagOn(), apply the theme text color, size the band from the reading detail
 * dimension and pass ReadInfoBar's available height as the offset. measureHeight supplies the
 * matching view height.
 */
package com.cloud.reader.bookread.text.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.view.Insets;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

public class HeaderFooterDrawer {

    /**
     * Returns the rounded reading detail dimension when detail control is on, otherwise 2 dp in
     * page turning mode 1, otherwise 0.
     */
    public static int getHeaderHeight() {
        if (ReadSettings.getInstance().isReadDetailControl()) {
            return (int)(ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_read_detail_height)+0.5f);
        } else if (ReadSettings.getInstance().getPageTurningMode() == 1) {
            return AppUtils.dpToPx(2);  
        } else {
            return 0;
        }
    }

    /**
     * The canvas is not used; the result is ReadInfoBar's available height, which is 0 until its
     * metrics are set.
     */
    public static int getPageHeight(Canvas canvas) {
        return ReadInfoBar.getInstance().getAvailableHeight();
    }
   
    public static void drawHeader(Canvas canvas, Paint paint, String text) {
        if (canvas == null || paint == null || !TextStyles.isFlagOn()) {
            return;
        }
        paint.setColor(ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext));
        // The page height is passed as the offset, so the header text is drawn below the page
        // area.
        drawTextInRect(canvas, paint, getHeaderHeight(), TextStyles.createContentPaddingWithInset(), text, getPageHeight(canvas));
    }

    /**
     * The text is left-aligned at the left padding and its baseline is centred vertically in the
     * padded band. Example: height 40, padding 4 and 4, ascent 12 and leading 0 give y = (40 - 8 -
     * 12) / 2 + 12 + 4 = 26, plus xoffset. The xoffset value is added to y, not x.
     */
    public static void drawTextInRect(Canvas canvas, Paint paint, int height, Insets padding, String text, int xoffset) {
        if (canvas == null || paint == null) {
            return;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        int paddingLeft = padding != null ? padding.left : 0;
        int paddingTop = padding != null ? padding.top : 0;
        int paddingBottom = padding != null ? padding.bottom : 0;
        float x = paddingLeft;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float ascent = -fontMetrics.ascent;
        float y = (height - paddingTop - paddingBottom - ascent) / 2 + ascent - fontMetrics.leading + paddingTop +xoffset;
        canvas.drawText(text, x, y, paint);
    }

    public static void drawFooter(Canvas canvas, Paint paint, String text) {
        if (canvas == null || paint == null || !TextStyles.isFlagOn()) {
            return;
        }
        paint.setColor(ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext));
        // Uses the reading detail height as the band height, not getHeaderHeight, so the band
        // keeps its size even when the header height is 0 or 2 dp.
        drawCenteredText(canvas, paint, canvas.getWidth(), (int)(ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_read_detail_height)+0.5f), TextStyles.createContentPaddingWithInset(), text, getPageHeight(canvas));
    }

    /**
     * Centres the text horizontally between the paddings. Example: width 200, padding 10 and 10,
     * and text width 40 give x = 10 + (200 - 20 - 40) / 2 = 90. The baseline uses the same formula
     * as drawTextInRect.
     */
    public static void drawCenteredText(Canvas canvas, Paint paint, int width, int height, Insets padding, String text, int xoffset) {
        if (canvas == null || paint == null) {
            return;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        int paddingLeft = padding != null ? padding.left : 0;
        int paddingTop = padding != null ? padding.top : 0;
        int paddingRight = padding != null ? padding.right : 0;
        int paddingBottom = padding != null ? padding.bottom : 0;
        float textWidth = paint.measureText(text);
        float x = paddingLeft;
        x += (width - paddingLeft - paddingRight - textWidth) / 2;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float ascent = -fontMetrics.ascent;
        float y = (height - paddingTop - paddingBottom - ascent) / 2 + ascent - fontMetrics.leading + paddingTop +xoffset;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Draws the battery icon at the fixed 17 by 9 dp size. The battery value is passed through
     * unchanged as the fill fraction.
     */
    public static void drawProgressBar(Canvas canvas, Paint paint, float battery) {
        if (canvas == null || paint == null || !TextStyles.isFlagOn()) {
            return;
        }
        paint.setColor(ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext));
        drawBattery(canvas, paint, canvas.getWidth(), (int)(ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_read_detail_height)+0.5f), 
                TextStyles.createContentPaddingWithInset(), AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 17), AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 9), battery, getPageHeight(canvas));
    }

    /**
     * Builds the outline from filled rectangles one border (1 dp) thick, right-aligned at the
     * right padding and centred vertically, plus the xoffset. A 4 dp tall nub sits in the last
     * border column, and the body's right edge is one border inside it.
     */
    public static void drawBattery(Canvas canvas, Paint paint, int width, int height, Insets padding, float batteryWidth, float batteryHeight, float battery, int xoffset) {
        if (canvas == null || paint == null) {
            return;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        int paddingRight = padding != null ? padding.right : 0;
        int paddingTop = padding != null ? padding.top : 0;
        int paddingBottom = padding != null ? padding.bottom : 0;
        float x = width - paddingRight - batteryWidth;
        float y = (height - paddingTop - paddingBottom - batteryHeight) / 2 + paddingTop +xoffset;
        float borderWidth = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 1);
        // right part
        float _batteryWidth = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 4);
        float _batteryXOff = x + batteryWidth - borderWidth;
        float _batteryYOff = (batteryHeight - _batteryWidth) / 2 + y;
        canvas.drawRect(_batteryXOff, _batteryYOff, _batteryXOff + borderWidth, _batteryYOff + _batteryWidth, paint);
        // left and top part
        canvas.drawRect(x, y, x + borderWidth, y + batteryHeight, paint);
        canvas.drawRect(x, y, x + batteryWidth - borderWidth, y + borderWidth, paint);
        // inner right edge
        _batteryXOff = x + batteryWidth - 2 * borderWidth;
        canvas.drawRect(_batteryXOff, y, _batteryXOff + borderWidth, y + batteryHeight, paint);
        // bottom part
        _batteryYOff = y + batteryHeight - borderWidth;
        canvas.drawRect(x, _batteryYOff, x + batteryWidth - borderWidth, _batteryYOff + borderWidth, paint);
        // charge level
        float startSpace = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 1.5f);
        float topSpace = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 1.5f);
        float endSpace = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 2.5f);
        float bottomSpace = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 1.5f);
        _batteryYOff = y + topSpace;
        float _batteryHeight = batteryHeight - topSpace - bottomSpace;
        float _batteryFullWidth = batteryWidth - startSpace - endSpace;
        float _batteryWidth2 = _batteryFullWidth * battery;
        canvas.drawRect(x + startSpace, _batteryYOff, x + startSpace + _batteryWidth2, _batteryYOff + _batteryHeight, paint);

    }
    
    /**
     * EXACTLY returns the given size. Otherwise the result is the padding plus the larger of
     * minHeight and the font's top-to-bottom height, rounded; AT_MOST caps it at the size, and
     * UNSPECIFIED does not. Example: a text height of 14.2, minHeight 9 and padding 2 and 2 give 2
     * + 14 + 2 = 18. A null paint gives 0.
     */
    public static int measureHeight(int measureSpec, Paint paint, Insets padding, float minHeight) {
        if (paint == null) {
            return 0;
        }
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        int result = 0;
        if (mode == View.MeasureSpec.EXACTLY) {
            result = size;
        } else {
            int paddingTop = padding != null ? padding.top : 0;
            int paddingBottom = padding != null ? padding.bottom : 0;
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            float _minHeight = minHeight > textHeight ? minHeight : textHeight;
            result =  paddingTop + (int) ((_minHeight + 0.5f)) + paddingBottom;
            if (mode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

}
