/*
 * Draws a magnifier: a content bitmap clipped to a rounded rectangle, with a frame bitmap laid
 * over it at partial opacity. setZoomBitmap supplies the frame and derives the clip from its size,
 * setMagnifierDown rebuilds that clip and picks the vertical offset of the content, and
 * setContentBitmap supplies the picture being magnified. onDraw reads all three along with the
 * shared clipPath, so setZoomBitmap must run before setMagnifierDown. Once attached, the view is
 * forced onto a software layer.
 */
package com.cloud.reader.bookread.text.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.cloud.logging.Logger;
import com.cloud.reader.util.AppUtils;

import java.lang.reflect.Field;

public class MagnifierView extends View {
    /**
     * zoomBitmap is the frame drawn on top; contentBitmap is the magnified picture drawn beneath
     * it inside clipPath.
     */
    private Bitmap zoomBitmap, contentBitmap;
    private Paint paint;
    private Path clipPath;
    /**
     * Chooses the content offset in onDraw: true places the content 5dp from the top, false places
     * it 16dp from the top.
     */
    private boolean magnifierDown = true;


    public MagnifierView(Context context) {
        super(context);
        // A single stroked green paint is reused; onDraw changes only its alpha between the two
        // draws.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff008000);
        paint.setStyle(Paint.Style.STROKE);
        clipPath = new Path();
    }

    public void setZoomBitmap(Bitmap bitmap) {
        this.zoomBitmap = bitmap;

        clipPath.reset();
        // The clip starts 3dp in from the top-left and ends 5dp from the right and 13dp from the
        // bottom of the frame bitmap, with 5px corner radii; setMagnifierDown later replaces it.
        clipPath.addRoundRect(new RectF(AppUtils.dpToPx(3.f), AppUtils.dpToPx(3.f),
                zoomBitmap.getWidth() - AppUtils.dpToPx(5.f), zoomBitmap.getHeight() - AppUtils.dpToPx(13.f)), 5f, 5f, Path.Direction.CW);
    }

    public void setContentBitmap(Bitmap contentBitmap) {
        this.contentBitmap = contentBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.save();
            // The clip limits only the content draw; restore below removes it so the frame is
            // drawn whole.
            canvas.clipPath(clipPath);
            paint.setAlpha(255);
            if (null != contentBitmap && !contentBitmap.isRecycled()) {
                if (magnifierDown) {

                    canvas.drawBitmap(contentBitmap, AppUtils.dpToPx(5.f), AppUtils.dpToPx(5.f), paint);
                } else {

                    canvas.drawBitmap(contentBitmap, AppUtils.dpToPx(5.f), AppUtils.dpToPx(16.f), paint);
                }
            }
            canvas.restore();
            // The frame is drawn slightly transparent (220 of 255) over the content.
            paint.setAlpha(220);
            if (null != zoomBitmap && !zoomBitmap.isRecycled()) {

                canvas.drawBitmap(zoomBitmap, 0.f, 0.f, paint);
            }
        } catch (Exception e) {
            // A failure anywhere in the draw is logged, and the rest of this frame's drawing is
            // skipped.
            Logger.debug(e);
        }
    }

    public void setMagnifierDown(boolean down) {
        this.magnifierDown = down;
        // This reads zoomBitmap's size, so a null frame bitmap here throws. Both directions build
        // a clip inset 3dp on the left, top and right and 9dp at the bottom, which is looser than
        // the clip setZoomBitmap sets.
        clipPath.reset();
        if (magnifierDown) {

            clipPath.addRoundRect(new RectF(AppUtils.dpToPx(3.f), AppUtils.dpToPx(3.f),
                    zoomBitmap.getWidth() - AppUtils.dpToPx(3.f), zoomBitmap.getHeight() - AppUtils.dpToPx(9.f)), 5f, 5f, Path.Direction.CW);
        } else {

            clipPath.addRoundRect(new RectF(AppUtils.dpToPx(3.f), AppUtils.dpToPx(3.f),
                    zoomBitmap.getWidth() - AppUtils.dpToPx(3.f), zoomBitmap.getHeight() - AppUtils.dpToPx(9.f)), 5f, 5f, Path.Direction.CW);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The software layer is set first; the reflective writes below then clear the attach
        // info's hardware flags, and any missing field or access error is only logged.
        AppUtils.setLayerType(this, View.LAYER_TYPE_SOFTWARE);
        // 通过反射关闭该视图的硬件加速
        try {
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(this);
            Class<?> AttachInfo = Class.forName("android.view.View$AttachInfo");
            Field mHardwareAccelerated = AttachInfo.getDeclaredField("mHardwareAccelerated");
            mHardwareAccelerated.setAccessible(true);
            mHardwareAccelerated.setBoolean(attachInfo, false);
            Field mHardwareRenderer = AttachInfo.getDeclaredField("mHardwareRenderer");
            mHardwareRenderer.setAccessible(true);
            mHardwareRenderer.set(attachInfo, null);
        } catch (Exception e) {
            Logger.debug(e);
        }
    }
}
