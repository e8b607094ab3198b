/*
 * Keeps one portrait-shaped offscreen bitmap that holds a reading page's background and, once
 * drawContent runs, its content. renderBackground must run first: it creates or reuses the bitmap,
 * paints the theme background and, when the page turning mode is 1, draws a strip at the left and
 * right edges. drawContent then draws a PageLayout into the same bitmap. drawCached copies the
 * bitmap to a view canvas, and drawClipped repaints the background inside one rectangle. Landscape
 * is handled by rotating the canvas, so the bitmap itself always stays portrait.
 */
package com.cloud.reader.bookread.text;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.common.BitmapUtil;
import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.toutiao.reader.R;
import com.talvevik.android.env.EnvUIChanger;
import com.talvevik.android.env.widget.XViewCall;

public class BookBoxPainter {
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile BookBoxPainter instance;
    /**
     * Always portrait: its width is the smaller screen side. Every draw method reads and writes
     * this one bitmap.
     */
    private Bitmap cacheBitmap;
    /**
     * Set once renderBackground has painted the bitmap; drawCached draws nothing until then.
     */
    private boolean drawn = false;
    private BookBoxPainter() {
    }
    public static BookBoxPainter getInstance() {
        if (instance == null) {
            synchronized (BookBoxPainter.class) {
                if (null == instance) {
                    instance = new BookBoxPainter();
                }
            }
        }
        return instance;
    }
    /**
     * Example: width 1920 and height 1080 sets landscape and gives a 1080 by 1920 bitmap, the same
     * size as a 1080 by 1920 portrait call. That lets one bitmap serve both orientations.
     */
    public void renderBackground(Activity context, int width, int height) {
        boolean landscape = false;
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        if (width > height) {
            landscape = true;
            bitmapHeight = width;
            bitmapWidth = height;
        } else {
            bitmapHeight = height;
            bitmapWidth = width;
        }
        // A cached bitmap that is at least as wide and as tall is reused, and only the top-left
        // bitmapWidth by bitmapHeight area is repainted.
        if (BitmapUtil.isBitmapRecycled(cacheBitmap) || cacheBitmap.getWidth() < bitmapWidth || cacheBitmap.getHeight() < bitmapHeight) {
            BitmapUtil.recycleBitmap(cacheBitmap);
            try {
                // If allocation fails, cacheBitmap is set to null and the method returns without
                // painting or setting drawn.
                System.gc();
                cacheBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                Logger.error(e);
                cacheBitmap = null;
                return;
            }
            // Only a newly created bitmap is cleared to white; a reused one is simply overdrawn by
            // the background below.
            cacheBitmap.eraseColor(0xFFFFFFFF);
        }
        Canvas canvas = new Canvas(cacheBitmap);
        Drawable background = ReadThemeManager.getInstance().getCurrentTheme(ApplicationInit.appContext).getBackground();
        // The background drawable gets its bounds here, and drawClipped later draws it with these
        // same bounds.
        background.setBounds(0, 0, bitmapWidth, bitmapHeight);
        background.draw(canvas);
        if(ReadSettings.getInstance().getPageTurningMode() == 1) {
            drawLeftBox(canvas, context, landscape);
            drawRightBox(canvas, context, landscape);
        }
        drawn = true;
    }
    /**
     * Decodes the strip bitmap again on every call and stretches it to the full height of the
     * canvas at the left edge.
     */
    private void drawLeftBox(Canvas canvas, Activity context, boolean landscape) {
        Bitmap _bookboxLeft;
        if (landscape) {
            _bookboxLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookbox_hori_left);
        }
        else {
            _bookboxLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookbox_left);
        }
        canvas.save();
        RectF rect = new RectF(0, 0, _bookboxLeft.getWidth(), canvas.getHeight());
        if (landscape) {
            // Rotating 90 degrees about (w/2, w/2), where w is the bitmap width, maps a landscape
            // space of canvas-height by w onto the portrait bitmap. That is why the strip's bottom
            // becomes w.
            canvas.rotate(90, canvas.getWidth() / 2, canvas.getWidth() / 2);
            rect.bottom = canvas.getWidth();
        }
        canvas.drawBitmap(_bookboxLeft, null, rect, null);
        canvas.restore();
    }
    /**
     * Mirrors drawLeftBox for the right edge: the strip's right side lies on the canvas's right
     * edge.
     */
    private void drawRightBox(Canvas canvas, Activity context, boolean landscape) {
        Bitmap _bookboxRight;
        if (landscape) {
            _bookboxRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookbox_right);
        }
        else {
            _bookboxRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookbox_right);
        }
        canvas.save();
        RectF rect = new RectF(canvas.getWidth() - _bookboxRight.getWidth(), 0, canvas.getWidth(), canvas.getHeight());
        if (landscape) {
            canvas.rotate(90, canvas.getWidth() / 2, canvas.getWidth() / 2);
            // In the rotated landscape space the right edge lies at the canvas height, not the
            // canvas width.
            rect.left = canvas.getHeight() - _bookboxRight.getWidth();
            rect.right = canvas.getHeight();
            rect.bottom = canvas.getWidth();
        }
        canvas.drawBitmap(_bookboxRight, null, rect, null);
        canvas.restore();
    }
    /**
     * Copies the cached bitmap at (0, 0). A landscape canvas is rotated 270 degrees about (w/2,
     * w/2), which undoes the 90-degree mapping used when painting.
     */
    public void drawCached(Canvas canvas) {
        if (!drawn || BitmapUtil.isBitmapRecycled(cacheBitmap)) {
            return;
        }
        if (canvas.getWidth() > canvas.getHeight()) {
            canvas.save();
            canvas.rotate(270, cacheBitmap.getWidth() / 2, cacheBitmap.getWidth() / 2);
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
            canvas.restore();
        } else {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
    }
    /**
     * Redraws the theme background clipped to rect. On a landscape canvas of height H, rect
     * becomes (H - bottom, left, H - top, right) in the rotated space. Example: H = 1080 turns
     * (100, 200, 300, 400) into (680, 100, 880, 300).
     */
    public void drawClipped(Canvas canvas, Rect rect) {
        if (BitmapUtil.isBitmapRecycled(cacheBitmap)) {
            return;
        }
        canvas.save();
        Drawable background = ReadThemeManager.getInstance().getCurrentTheme(ApplicationInit.appContext).getBackground();
        if (canvas.getWidth() > canvas.getHeight()) {
            final Rect _rect = new Rect(canvas.getHeight() - rect.bottom, rect.left,
                    canvas.getHeight() - rect.bottom + rect.height(), rect.right);
            rect = _rect;
            canvas.rotate(-90, canvas.getHeight() / 2, canvas.getHeight() / 2);
        }
        // The inner save and restore undo the clip; the outer pair undoes the rotation.
        canvas.save();
        canvas.clipRect(rect);
        background.draw(canvas);
        canvas.restore();
        canvas.restore();
    }
    public Bitmap getBitmap() {
        return cacheBitmap;
    }
    public void drawContent(EnvUIChanger<View, XViewCall<View>> envUIChanger, PageLayout pageLayout, Paint paint, boolean landscape) {
        if (pageLayout == null) {
            return;
        }
        // cacheBitmap must already exist, so renderBackground must have succeeded first.
        Canvas canvas = new Canvas(cacheBitmap);
        canvas.save();
        if (landscape) {
            canvas.rotate(90, cacheBitmap.getWidth() / 2, cacheBitmap.getWidth() / 2);
        }
        // Mode 1 offsets the page by the content rect's left and top; other modes draw it at
        // offset 0.
        if(ReadSettings.getInstance().getPageTurningMode() == 1) {
            pageLayout.drawPageWithOffset(canvas, envUIChanger, LayoutRects.getContentRect().left, LayoutRects.getContentRect().top, paint);
        } else {
            pageLayout.drawPage(canvas, envUIChanger, 0, paint);
        }
        canvas.restore();
    }
}
