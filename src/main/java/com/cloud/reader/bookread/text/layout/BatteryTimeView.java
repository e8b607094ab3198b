/*
 * Custom view that draws a status line: the clock time on the left, a percentage centred, and a
 * battery outline with a fill level on the right. All three are drawn through HeaderFooterDrawer
 * with an offset of 0. Each setter stores its value and calls invalidate so that onDraw redraws,
 * and the height is measured from the text height or the battery height, whichever is larger, plus
 * padding.
 */
package com.cloud.reader.bookread.text.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cloud.reader.common.view.Insets;
import com.cloud.reader.util.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BatteryTimeView extends View {

    public BatteryTimeView(Context context) {
        this(context, null);
    }

    public BatteryTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private Paint paint;
    /**
     * Battery outline size in pixels: 17 by 9 dp.
     */
    private float batteryWidth;
    private float batteryHeight;
    private String timeText;
    private String percentText;
    private float battery;
    /**
     * Reused across onDraw calls so that each frame does not allocate a new Insets.
     */
    private Insets padding;

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF000000);
        paint.setTextSize(AppUtils.toPixels(TypedValue.COMPLEX_UNIT_SP, 10));

        batteryWidth = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 17);
        batteryHeight = AppUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, 9);
        // Starts with the current time, "0.0%" and an empty battery, so onDraw never sees a null
        // string.
        updateTime();
        setPercent(0);
        setBattery(0);
    }
    
    /**
     * The time shown changes only when this is called again; the view never updates it by itself.
     */
    public void updateTime() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeText = format.format(new Date());
        invalidate();
    }
    
    /**
     * Expects a fraction. Example: 0.256 gives "25.6%", and 1 gives "100.0%". The decimal
     * separator follows the default locale.
     */
    public void setPercent(float percent) {
        DecimalFormat format = new DecimalFormat("###0.0");
        percentText = format.format(percent * 100) + "%";
        invalidate();
    }

    /**
     * Fraction of the inner fill width to paint. The value is not clamped, so anything above 1
     * draws past the outline.
     */
    public void setBattery(float battery) {
        this.battery = battery;
        invalidate();
    }
    
    public float getBattery() {
        return battery;
    }
    
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Padding is read on every draw so that changes made with setPadding show up without
        // re-creating the view.
        if (padding == null) {
            padding = new Insets(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        } else {
            padding.left = getPaddingLeft();
            padding.top = getPaddingTop();
            padding.right = getPaddingRight();
            padding.bottom = getPaddingBottom();
        }
        HeaderFooterDrawer.drawTextInRect(canvas, paint, height, padding, timeText, 0);
        HeaderFooterDrawer.drawCenteredText(canvas, paint, width, height, padding, percentText, 0);
        HeaderFooterDrawer.drawBattery(canvas, paint, width, height, padding, batteryWidth, batteryHeight, battery, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = measureWidth(widthMeasureSpec);
        int heightSize = measureHeight(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Width follows the standard default sizing; only the height depends on content.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        result = getDefaultSize(getSuggestedMinimumWidth(), measureSpec);
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        // Builds a fresh Insets here because measuring can run before onDraw has created the
        // cached padding.
        Insets padding = new Insets(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        result = HeaderFooterDrawer.measureHeight(measureSpec, paint, padding, batteryHeight);
        return result; 
    }

}
