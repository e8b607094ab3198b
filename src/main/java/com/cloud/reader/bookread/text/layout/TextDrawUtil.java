/*
 * Fits one line of text to a width and draws it centered in a padded area. drawChapterName chains
 * the two steps for chapter titles, using the theme color and sizes from resources, and draws only
 * in the page-turning mode that TextStyles.isFlagOn checks. Null padding counts as zero on every
 * side.
 */
package com.cloud.reader.bookread.text.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.view.Insets;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.toutiao.reader.R;
import com.talvevik.android.env.EnvUIChanger;
import com.talvevik.android.env.widget.XViewCall;

public class TextDrawUtil {
    
    /**
     * 截断字符串
     *
     */
    public static String ellipsizeText(Paint paint, int width, Insets padding, String text) {
        if (paint == null || TextUtils.isEmpty(text)) {
            return text;
        }
        
        // The available width excludes horizontal padding, e.g. a width of 300 with 20 on each
        // side leaves 260.
        float wid = width -
                ((padding != null) ? padding.left : 0) -
                ((padding != null) ? padding.right : 0);
        float textWid = paint.measureText(text);
        
        // Text narrower than the space is returned unchanged.
        if (textWid >= wid) {
            String ellStr = "...";
            int len = text.length();
            
            // The loop grows a prefix one char at a time. At the first length of one or more chars
            // whose width with "..." reaches the space, it keeps one char fewer plus "...", so a
            // 260 limit first hit at 12 chars yields 11 chars and "...". If no prefix reaches the
            // limit, the original text is returned.
            for (int i = 0; i <= len; i++) {
                String text2 = text.substring(0, i);
                textWid = paint.measureText(text2 + ellStr);
                
                if (textWid >= wid && i - 1 >= 0) {
                    i--;
                    text = text.substring(0, i) + ellStr;
                    return text;
                }
            }
        }
        
        return text;
    }
    
    /**
     * 绘制章节名称
     *
     */
    public static void drawChapterName(Canvas canvas,
                                       EnvUIChanger<View, XViewCall<View>> envuichanger
            , Paint paint, String chapterName) {
        if (canvas == null || paint == null) return;
        // Chapter names are drawn only when the page-turning mode is 1.
        if (!TextStyles.isFlagOn()) {
            return;
        }
        paint.setColor(ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext));

        int width = canvas.getWidth();
        // The area height is the resource dimension rounded to the nearest pixel by adding 0.5
        // before truncating.
        int height = (int) (ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_chapter_name_height) + 0.5f);
        Insets padding = TextStyles.createChapterNamePaddingWithInset();

        chapterName = TextDrawUtil.ellipsizeText(paint, width, padding, chapterName);
        drawTextCentered(canvas, envuichanger, paint, width,
                height, padding, chapterName);
    }
    
    public static void drawTextCentered(Canvas canvas, EnvUIChanger<View, XViewCall<View>> changer,
                                        Paint paint, int areaWidth, int areaHeight, Insets padding, String text) {
        if (canvas == null || paint == null || text == null)
            return;
        int leftSpacing = (padding != null) ? padding.left : 0;
        int topSpacing = (padding != null) ? padding.top : 0;
        int rightSpacing = (padding != null) ? padding.right : 0;
        int bottomSpacing = (padding != null) ? padding.bottom : 0;

        // Centers the measured width in the space between the paddings: area 300, padding 20/20
        // and text 100 give 20 + (260 - 100) / 2 = 100.
        float textLeft = leftSpacing + ((areaWidth - leftSpacing - rightSpacing
                - paint.measureText(text)) / 2.0f);

        float textX = textLeft;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float topToBaseLine = -fontMetrics.ascent;
        float leadHeight = fontMetrics.leading;

        // Places the baseline so the ascent is centered in the padded height, then lifts it by the
        // leading: height 60, top 10, bottom 0, ascent -20 and leading 0 give (50 - 20) / 2 + 20 +
        // 10 = 45.
        float textY = ((areaHeight - topSpacing - bottomSpacing - topToBaseLine)
                / 2.0f) + topToBaseLine - leadHeight + topSpacing;
        // When a changer is given, the text is converted just before drawing; the centering above
        // used the width of the unconverted text.
        canvas.drawText(changer != null ? String.valueOf(changer.zh2Hant(text)) : text, textX, textY, paint);
    }
    
}
