/*
 * Builds the paint and padding used for reader page text and chapter names from the current theme
 * and dimension resources, and reports whether these styles apply. Each create call returns a new
 * object, so callers may change it freely. The WithInset variants change it themselves, shifting
 * the left edge by the content rect's left and widening the right by 4dp.
 */
package com.cloud.reader.bookread.text.layout;

import android.graphics.Paint;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.common.view.Insets;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

/**
 * 阅读页文字的样式
 */
public class TextStyles {

    public static boolean isFlagOn() {
        // True only when the page-turning mode setting equals 1; TextDrawUtil skips chapter names
        // otherwise.
        return ReadSettings.getInstance().getPageTurningMode() == 1;
    }

    /**
     * 画笔： 字体颜色， 字体样式， 字体大小， 抗锯齿
     */
    public static Paint createTextPaint() {
        // The text color is read from the theme at call time, so a paint made before a theme
        // change keeps the old color unless it is set again.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext));
        paint.setTextSize(ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_textsize));
        return paint;
    }

    /**
     * 文字的Insets
     */
    public static Insets createContentPadding() {
        // Pixel sizes are rounded by adding 0.5 before the int cast, e.g. 15.6 becomes 16.
        int paddingLR = (int) (ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_padding_lr) + 0.5f);
        int paddingTB = (int) (ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_read_detail_padding_tb) + 0.5f);
        return new Insets(paddingLR, paddingTB, paddingLR, paddingTB);
    }

    /**
     * 正文的Insets - 左边减去布局边距，最右边加4dp
     */
    public static Insets createContentPaddingWithInset() {
        Insets insets = createContentPadding();
        // The left padding becomes relative to the content rect: with 16px of padding and a
        // content rect starting at 10, it drops to 6.
        insets.left -= LayoutRects.getContentRect().left;
        insets.right += AppUtils.dpToPx(4.0f);
        return insets;
    }

    /**
     * 章节名称的Insets
     */
    public static Insets createChapterNamePadding() {
        int paddingLR = (int) (ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_padding_lr) + 0.5f);
        int paddingTB = (int) (ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_chapter_name_padding_tb) + 0.5f);
        // Chapter names get no bottom padding; only the top uses the chapter-specific dimension.
        return new Insets(paddingLR, paddingTB, paddingLR, 0);
    }

    /**
     * 章节名称的Insets - 左边减去布局边距，最右边加4dp
     */
    public static Insets createChapterNamePaddingWithInset() {
        Insets insets = createChapterNamePadding();
        insets.left -= LayoutRects.getContentRect().left;
        insets.right += AppUtils.dpToPx(4.0f);
        return insets;
    }
}
