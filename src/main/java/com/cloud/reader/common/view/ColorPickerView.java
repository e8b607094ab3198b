/*
 * Draws a square color field with a slider under it and lets the user drag two markers over the
 * field to pick two colors. The field is painted by a composed shader from getPickerShader, while
 * pickColor recomputes the same hue and white or black overlays arithmetically to read a marker's
 * color. onMeasure sizes the view and calls layoutPicker, which places the center, radius, default
 * markers and slider rectangle in the field-centered frame that onDraw translates to. ACTION_DOWN
 * chooses the active marker and whether the touch is on the field or the slider; later moves
 * update that marker or its slider fraction and notify OnColorChangedListener.
 */
package com.cloud.reader.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cloud.reader.util.AppUtils;

public class ColorPickerView extends View {

    /**
     * Text form of the -99999 sentinel that marks a point as not yet placed; setFirstPoint and
     * setSecondPoint test coordinates against the same value.
     */
    public static final String UNSET_VALUE = Float.toString(-99999F);
    /**
     * Both overlays start from an opaque near-white stop: the white one fades to transparent
     * toward the field center, and the black one darkens to near-black toward the bottom edge.
     */
    private static final int[] WHITE_OVERLAY_COLORS = { 0xfff0f0f0, 0x00f0f0f0 };
    private static final int[] BLACK_OVERLAY_COLORS = { 0xfff0f0f0, 0xff101010 };
    // Color centers of the hue gradient        红        黄        绿         青         蓝        紫         红
    private static final int[] HUE_COLORS = { 0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000 };
    private static final String TAG = "ColorPickerView";
    /**
     * The arrays below are indexed by marker, 0 or 1. Points are in the field-centered frame with
     * y growing downward, and a slider fraction of 0 puts the thumb at the slider's left end.
     */
    private int[] currentColors = {0xff000000, 0xffffffff};
    private float[] sliderFractions = {0f, 0f};
    private PointF[] points = {new PointF(-99999.0F, -99999.0F), new PointF(-99999.0F, -99999.0F)};
    /**
     * Becomes true once a marker has a real position from a setter or a drag, which stops
     * layoutPicker from moving it to its default spot.
     */
    private boolean[] pointSet = {false, false};

    // preview properties
    private Paint pickerPaint;

    // border properties
    private Paint borderPaint;

    // slider properties
    private Paint sliderPaint;
    private Shader sliderShader;
    private RectF sliderRect;
    /**
     * Two gradient stops for the slider: the active marker's color, then white.
     */
    private int[] sliderColors;
    private float sliderHeight;

    private float sliderMargin;
    private float basePadding;
    private float topPadding;
    private int measuredHeight;
    /** The width of the view. */
    private int measuredWidth;
    /** The center X of the view. */
    private int centerX;
    /** The center Y of the view. */
    private int centerY;
    /** p/s marker size bitmap's width and height. */
    private float markerSize;
    /** rect marker size bitmap's width and height. */
    private float rectMarkerSize;
    /**
     * Half the side of the square field, computed in layoutPicker as measuredWidth * widthScale /
     * 2; it is zero until the first measure.
     */
    private float radius;
    private float widthScale = 1f;
    /** Is dragging on picker. */
    private boolean inPicker = true;
    /** Is touching on slider. */
    private boolean touchingSlider;
    /**
     * Slot 0 is a marker's image when inactive, slot 1 its image when active, and slot 2 the
     * slider thumb. onDraw uses pickerMarkers for marker 0 and sliderMarkers for marker 1.
     */
    private Bitmap[] pickerMarkers;
    private Bitmap[] sliderMarkers;
    private MarkerSize[] pickerMarkerSizes;
    private MarkerSize[] sliderMarkerSizes;
    /**
     * Set by setPoints once radius is known. After that, layoutPicker no longer recomputes the
     * colors of placed markers.
     */
    private boolean initialized = false;
    private boolean dirty;
    /**
     * The marker, 0 or 1, that drags and slider changes apply to; chosen on ACTION_DOWN.
     */
    private int activeIndex;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init runs here so the dp sizes and paints exist before the first onMeasure.
        init();
    }

    /**
     * Both markers are updated only when every array holds exactly two entries. initialized flips
     * only if the view has already been laid out, meaning radius is above zero.
     */
    public void setPoints(int[] colors, float[] sliders, PointF[] points) {
        if (colors != null && colors.length == 2
                && sliders != null && sliders.length == 2
                && points != null && points.length == 2) {
            setFirstPoint(colors[0], sliders[0], points[0]);
            setSecondPoint(colors[1], sliders[1], points[1]);
        }

        if (radius > 0) {
            initialized = true;
        }
    }

    public void setFirstPoint(int color, float slider, PointF point) {
        // A point equal to the sentinel leaves pointSet false, so layoutPicker will still give
        // this marker its default spot and color.
        if (point.x != -99999.0F || point.y != -99999.0F) {
            pointSet[0] = true;
        }
        sliderFractions[0] = slider;
        points[0] = point;
        currentColors[0] = pickColor(HUE_COLORS, point);
    }

    public void setSecondPoint(int color, float slider, PointF point) {
        if (point.x != -99999.0F || point.y != -99999.0F) {
            pointSet[1] = true;
        }
        sliderFractions[1] = slider;
        points[1] = point;
        currentColors[1] = pickColor(HUE_COLORS, point);
    }

    /**
     * Precondition: call this and loadSliderBitmaps before the first touch, because the hit tests
     * read size slots 1 and 2 without a null check. An exception stops the sequence and leaves
     * later slots empty. A null bitmap from decodeResource still gets a default size from
     * measureBitmap.
     */
    public void loadPickerBitmaps(int firstId, int secondId, int thirdId) {
        try {
            pickerMarkers[0] = BitmapFactory.decodeResource(this.getResources(), firstId);
            pickerMarkerSizes[0] = measureBitmap(pickerMarkers[0], 0);
            pickerMarkers[1] = BitmapFactory.decodeResource(this.getResources(), secondId);
            pickerMarkerSizes[1] = measureBitmap(pickerMarkers[1], 1);
            pickerMarkers[2] = BitmapFactory.decodeResource(this.getResources(), thirdId);
            pickerMarkerSizes[2] = measureBitmap(pickerMarkers[2], 2);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void loadSliderBitmaps(int firstId, int secondId, int thirdId) {
        try {
            sliderMarkers[0] = BitmapFactory.decodeResource(this.getResources(), firstId);
            sliderMarkerSizes[0] = measureBitmap(sliderMarkers[0], 0);
            sliderMarkers[1] = BitmapFactory.decodeResource(this.getResources(), secondId);
            sliderMarkerSizes[1] = measureBitmap(sliderMarkers[1], 1);
            sliderMarkers[2] = BitmapFactory.decodeResource(this.getResources(), thirdId);
            sliderMarkerSizes[2] = measureBitmap(sliderMarkers[2], 2);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A missing or recycled bitmap gets the default marker size as both width and height, or
     * rectMarkerSize for thumb slot 2.
     */
    private MarkerSize measureBitmap(Bitmap bitmap, int index) {
        MarkerSize size = new MarkerSize();
        if (bitmap == null || bitmap.isRecycled()) {
            size.height = index == 2 ? rectMarkerSize : markerSize;
            size.width = size.height;
        } else {
            size.height = bitmap.getHeight();
            size.width = bitmap.getWidth();
        }
        return size;
    }

    @Override
    protected void onAttachedToWindow() {
        AppUtils.setLayerType(this, View.LAYER_TYPE_SOFTWARE);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All later drawing uses the field-centered frame, so (0, 0) is the middle of the color
        // square.
        canvas.translate(centerX, centerY);
        drawPicker(canvas);
        // draw first marker
        int firstIndex = activeIndex == 0 ? 1 : 0;
        drawMarker(canvas, pickerMarkers[firstIndex], markerSize, points[0]);
        Log.e(TAG, "## b: " + markerSize + ", point: (" + points[0].x + ", " + points[0].y + ")");
        // draw second marker
        int secondIndex = activeIndex == 1 ? 1 : 0;
        drawMarker(canvas, sliderMarkers[secondIndex], markerSize, points[1]);
        drawSlider(canvas);

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Masking drops the pointer index bits, so multi-touch actions still match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Only DOWN converts to the field-centered frame here; MOVE and UP pass raw view
                // coordinates because computePoint subtracts the center itself. activeIndex is
                // picked before the hit tests, since both hit tests choose size slots by
                // activeIndex.
                x -= centerX;
                y -= centerY;
                // whether the first or second point is active ?
                activeIndex = pickActiveIndex(x, y);
                inPicker = hitTestPicker(x, y);
                touchingSlider = hitTestSlider(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                updatePosition(x, y);
                break;
            case MotionEvent.ACTION_UP:
                updatePosition(x, y);
                break;
        }

        // Consuming every event, including DOWN, keeps MOVE and UP coming to this view.
        return true;
    }

    /**
     * When a touch hit both areas, the slider wins. Example: with the slider spanning -150 to 150
     * and a touch at x = 75, the fraction becomes (75 + 150) / 300 = 0.75. The listener then gets
     * a color three quarters of the way from the marker's color to white. A field drag instead
     * recolors the marker at its new spot and resets its fraction to 0, which shows the pure
     * color. If neither area was hit, only a redraw happens.
     */
    private void updatePosition(float x, float y) {
        PointF changedPoint = new PointF();
        if (inPicker || touchingSlider) {
            // compute changedPoint
            computePoint(points, changedPoint, x, y);
        }
        // when touch the slider, compute the slider fraction and update new color
        if (touchingSlider) {
            sliderFractions[activeIndex] = pointToFraction(changedPoint.x);
            if (listener != null) {
                listener.onColorChanged(activeIndex, interpolateColor(sliderColors, sliderFractions[activeIndex]),
                        sliderFractions[activeIndex], points[activeIndex]);
            }
        } else if (inPicker) {
            // when touching the picker, the active point takes the new color
            // and its slider fraction is reset.
            currentColors[activeIndex] = pickColor(HUE_COLORS, points[activeIndex]);
            sliderFractions[activeIndex] = 0f;
            if (listener != null) {
                listener.onColorChanged(activeIndex, currentColors[activeIndex],
                        sliderFractions[activeIndex], points[activeIndex]);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is measured first because measureHeight reads measuredWidth.
        measuredWidth = measureWidth(widthMeasureSpec);
        measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        // Every measure pass lays out the field again, so markers whose pointSet is false snap
        // back to their defaults.
        layoutPicker();
    }

    /**
     * Preferred height stacks top padding, slider height, slider margin, one marker size and the
     * field side. At density 1, with width 500 and widthScale 0.9, that is 15 + 3 + 22 + 16.5 +
     * 450 = 506.5, rounded to 507. AT_MOST and EXACTLY both cap the result at the spec size, so an
     * exact height larger than preferred still yields the preferred height.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int preferred = (int) (topPadding + sliderHeight + sliderMargin + markerSize
                + measuredWidth * widthScale + 0.5f);

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            result = preferred <= specSize ? preferred : specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = preferred <= specSize ? preferred : specSize;
        } else {
            result = preferred;
        }
        return result;
    }

    private int measureWidth(int measureSpec) {
        // 500 px is used only when the spec is UNSPECIFIED.
        int result = 500;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    /**
     * View common initializers.
     */
    private void init() {

        // the bubble bitmap size
        markerSize = dpToPx(16.5f);
        rectMarkerSize = dpToPx(16.5f);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The field side as a share of the view width: the screen width less 16.5 dp on each side,
        // divided by the screen width. A 1080 px screen at density 3 gives (1080 - 99) / 1080,
        // about 0.908.
        widthScale = (1.0f * metrics.widthPixels - dpToPx(16.5f) * 2.0f) / (1.0f * metrics.widthPixels);

        // slider value
        sliderHeight = dpToPx(3);

        sliderMargin = dpToPx(22);
        basePadding = dpToPx(15);
        topPadding = basePadding;

        // Initialize paints
        pickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pickerPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // activeIndex is still 0 here, so the slider starts from marker 0's initial color, black.
        sliderColors = new int[] { currentColors[activeIndex], 0xffffffff };

        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        pickerMarkers = new Bitmap[3];
        sliderMarkers = new Bitmap[3];

        pickerMarkerSizes = new MarkerSize[3];
        sliderMarkerSizes = new MarkerSize[3];
    }

    /**
     * Lays out the picker, the points and the slider from the measured width.
     */
    private void layoutPicker() {
        centerX = measuredWidth / 2;
        // The field's top sits one markerSize below the view top, leaving room for a marker at the
        // upper edge.
        centerY = (int) (measuredWidth * widthScale / 2 + markerSize);

        radius = measuredWidth * widthScale / 2;

        // Defaults put marker 0 at (radius / 2, radius / 2), lower right of center, and marker 1
        // at the mirrored upper-left spot. A placed marker keeps its point, and its color is
        // recomputed only before initialized is set.
        if (!pointSet[0]) {
            points[0].x = radius / 2;
            points[0].y = radius / 2;
            currentColors[0] = pickColor(HUE_COLORS, points[0]);
        } else {
            if (!initialized) {
                currentColors[0] = pickColor(HUE_COLORS, points[0]);
            }
        }

        if (!pointSet[1]) {
            points[1].x = -radius / 2;
            points[1].y = -radius / 2;
            currentColors[1] = pickColor(HUE_COLORS, points[1]);
        } else {
            if (!initialized) {
                currentColors[1] = pickColor(HUE_COLORS, points[1]);
            }
        }

        if (pickerPaint != null) {
            Shader shader = getPickerShader();
            pickerPaint.setShader(shader);
        }

        // layout slider
        sliderRect = new RectF();
        sliderRect.left = -radius;
        // The slider sits sliderMargin below the field's bottom edge, plus half of the border
        // paint's stroke miter value.
        sliderRect.top = radius + borderPaint.getStrokeMiter() * 0.5f + sliderMargin;
        sliderRect.right = radius;
        sliderRect.bottom = sliderRect.top + sliderHeight;

        invalidate();
    }

    /**
     * Takes raw view coordinates. On the slider, x is clamped to the track and returned in
     * changedPoint, with y on the track's center line. On the field, changedPoint keeps the
     * current thumb spot and the active point is moved in place, clamped one pixel inside the
     * edges: with radius 200, x = 250 becomes 199 and y = -300 becomes -199.
     */
    private void computePoint(PointF[] pts, PointF changedPoint, float x, float y) {
        x = x - centerX;
        y = y - centerY;

        changedPoint.y = sliderRect.top + (sliderRect.bottom - sliderRect.top) / 2;

        if (touchingSlider) {
            if (x <= sliderRect.left) {
                x = sliderRect.left;
            } else if (x >= sliderRect.right) {
                x = sliderRect.right;
            }
            changedPoint.x = x;
        } else {
            float trackerWidth = sliderRect.right - sliderRect.left;
            // This only completes changedPoint; updatePosition reads its x for slider touches
            // alone.
            changedPoint.x = sliderFractions[activeIndex] * trackerWidth - trackerWidth / 2;

            PointF point = pts[activeIndex];
            if (x <= -radius) {
                x = -radius + 1;
            } else if (x >= radius) {
                x = radius - 1;
            }
            point.x = x;

            if (y <= -radius) {
                y = -radius + 1;
            } else if (y >= radius) {
                y = radius - 1;
            }
            pts[activeIndex].y = y;
            pointSet[activeIndex] = true;
        }
    }

    /**
     * @return the rect marker position of current activePiont
     */
    private PointF getRectPoint() {
        // Maps the active fraction onto the track: 0 gives the left end, 0.5 the center and 1 the
        // right end.
        float trackerWidth = sliderRect.right - sliderRect.left;
        float y = sliderRect.bottom - (sliderRect.bottom - sliderRect.top) / 2;
        return new PointF(sliderFractions[activeIndex] * trackerWidth - trackerWidth / 2, y);
    }

    /**
     * @param canvas the canvas to draw
     * @param bitmap slide bitmap
     * @param bubbleDefaultSize half size of the frame drawn when the bitmap is missing
     * @param point slide point
     */
    private void drawMarker(Canvas canvas, Bitmap bitmap, float bubbleDefaultSize, PointF point) {
        // A null point is drawn at the center. Without a usable bitmap, a white 3 dp outlined
        // square with half side bubbleDefaultSize is drawn instead; otherwise the bitmap is
        // centered on the point.
        if (point == null) {
            point = new PointF(0, 0);
            Log.e(TAG, "## ** draw slide error, point is null. **");
        }
        if (bitmap == null || bitmap.isRecycled()) {
            setBorderStyle(0xffffffff, dpToPx(3), null, Paint.Style.STROKE);
            canvas.drawRect(point.x - bubbleDefaultSize, point.y - bubbleDefaultSize,
                    point.x + bubbleDefaultSize, point.y + bubbleDefaultSize,
                    borderPaint);
            return;
        }
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        canvas.drawBitmap(bitmap, point.x - bmpWidth / 2f, point.y - bmpHeight / 2f, null);
    }

    private void drawPicker(Canvas canvas) {

        canvas.drawRect(new RectF(-radius, -radius, radius, radius), pickerPaint);

        setBorderStyle(0xff8b8f92, dpToPx(1), null, Paint.Style.STROKE);
        float r = radius + borderPaint.getStrokeWidth() / 2;
        canvas.drawRect(new RectF(-r, -r, r, r), borderPaint);

        setBorderStyle(0xffccd0d3, dpToPx(1), null, Paint.Style.STROKE);
        // The second 1 dp border sits half a pixel further out than the first, giving a two-tone
        // edge.
        r = radius + (borderPaint.getStrokeWidth() + 1) / 2;
        canvas.drawRect(new RectF(-r, -r, r, r), borderPaint);
    }

    private void drawSlider(Canvas canvas) {
        // While the picker is in use, the slider's start color follows the active marker. During
        // slider drags it keeps its last value, which is the color updatePosition interpolates
        // against.
        if (inPicker || dirty) {
            sliderColors[0] = currentColors[activeIndex];
        }
        // The gradient is rebuilt on each draw because sliderColors and sliderRect may have
        // changed.
        sliderShader = new LinearGradient(sliderRect.left, 0, sliderRect.right, 0,
                sliderColors, null, Shader.TileMode.MIRROR);
        sliderPaint.setShader(sliderShader);
        canvas.drawRect(sliderRect.left, sliderRect.top, sliderRect.right, sliderRect.bottom, sliderPaint);

        // The four 6 dp lines form a frame around the track, offset by half the stroke so they sit
        // just outside it.
        setBorderStyle(0, dpToPx(6), null, Paint.Style.FILL);
        float half = borderPaint.getStrokeWidth() / 2;
        Shader shader = new LinearGradient(sliderRect.left - half * 2, sliderRect.top - half * 2,
                sliderRect.left - 4 * half, sliderRect.top - half * 2, 0x00276282, 0xff276282, Shader.TileMode.MIRROR);
        borderPaint.setShader(shader);
        canvas.drawLine(sliderRect.left - half, sliderRect.top - half * 2, sliderRect.left - half,
                sliderRect.bottom + half * 2, borderPaint);
        canvas.drawLine(sliderRect.left - half * 2, sliderRect.top - half, sliderRect.right + half * 2,
                sliderRect.top - half, borderPaint);
        canvas.drawLine(sliderRect.right + half, sliderRect.top - half * 2, sliderRect.right + half,
                sliderRect.bottom + half * 2, borderPaint);
        canvas.drawLine(sliderRect.left - half * 2, sliderRect.bottom + half,
                sliderRect.right + half * 2, sliderRect.bottom + half, borderPaint);

        // The thumb image is slot 2 of the active marker's set; without it, a rectMarkerSize
        // square is drawn.
        drawMarker(canvas, activeIndex == 1 ? sliderMarkers[2] : pickerMarkers[2], rectMarkerSize, getRectPoint());
    }

    private Shader getPickerShader() {

        // The hue gradient spans the full width. The white overlay covers the top edge to the
        // center and is screened on; the black overlay covers the center to the bottom and is
        // multiplied. CLAMP extends each overlay's end colors past its half.
        float x = -radius;
        float y = 0;

        Shader s1 = new LinearGradient(x, y, radius, y, HUE_COLORS, null, Shader.TileMode.MIRROR);
        Shader s2 = new LinearGradient(0, -radius, 0, 0, WHITE_OVERLAY_COLORS, null, Shader.TileMode.CLAMP);
        ComposeShader cs1 = new ComposeShader(s1, s2, PorterDuff.Mode.SCREEN);

        Shader s3 = new LinearGradient(0, 0, 0, radius, BLACK_OVERLAY_COLORS, null, Shader.TileMode.CLAMP);
        ComposeShader cs2 = new ComposeShader(cs1, s3, PorterDuff.Mode.MULTIPLY);

        return cs2;
    }

    /**
     * The hit band is the slider widened by half a thumb width at each end and one thumb height
     * tall around its center line. Size slot 2 must be non-null.
     */
    private boolean hitTestSlider(float x, float y) {
        MarkerSize mSize = activeIndex == 1 ? sliderMarkerSizes[2] : pickerMarkerSizes[2];
        float w = mSize.width / 2;
        float h = mSize.height / 2;

        float centerY = sliderRect.bottom - (sliderRect.bottom - sliderRect.top) / 2;

        return x > sliderRect.left - w && x < sliderRect.right + w
                && y > centerY - h && y < centerY + h;
    }

    private boolean hitTestMarker(PointF marker, float x, float y, MarkerSize size, int index) {
        // A known size gives half extents of 0.67 times the bitmap size, so a 48 px bitmap is hit
        // within about 32 px of the marker on each axis. Without a size, the default marker size
        // is used as the half extent.
        float h = (size == null ? (index == 2 ? rectMarkerSize : markerSize) : 0.67f * size.width);
        float v = (size == null ? (index == 2 ? rectMarkerSize : markerSize) : 0.67f * size.height);

        return x > marker.x - h && x < marker.x + h
                && y > marker.y - v && y < marker.y + v;
    }

    /**
     * Which index point to sync dragging.
     */
    private int pickActiveIndex(float x, float y) {
        // index matches the slot onDraw uses for marker 0. Marker 1 is tested first, so it wins
        // where the markers overlap, and a touch on neither keeps the current activeIndex.
        int index = activeIndex == 1 ? 0 : 1;
        // prefer to second index of marker
        MarkerSize firstIndexSize = pickerMarkerSizes[index];
        MarkerSize secondIndexSize = sliderMarkerSizes[activeIndex == 1 ? 1 : 0];
        if (hitTestMarker(points[1], x, y, secondIndexSize, activeIndex == 1 ? 1 : 0)) {
            return 1;
        }
        if (hitTestMarker(points[0], x, y, firstIndexSize, index)) {
            return 0;
        }
        return activeIndex;
    }

    private boolean hitTestPicker(float x, float y) {
        // The hit area is the field widened by half the active-state marker image on each side, so
        // a touch just past the edge can still drag a marker sitting there.
        MarkerSize mSize = activeIndex == 1 ? sliderMarkerSizes[1] : pickerMarkerSizes[1];
        float w = mSize.width / 2;
        float h = mSize.height / 2;
        return x > -radius - w && x < radius + w
                && y > -radius - h && y < radius + h;
    }

    /**
     * Returns the color under the given point of the picker.
     */
    private int pickColor(int[] colors, PointF pt) {

        // x is shifted into the range 0 to 2 * radius, and a y within 5 px of the top or bottom
        // edge returns pure white or pure black. Example with radius 300 at (-150, 0): sections
        // are 600 / 6 = 100 wide, so x = 150 gives idx 1 and p 0.5, halfway from yellow to green,
        // 0x80ff00. At y = 0 the black overlay is 0xf0f0f0, and adjustChannel lowers each channel
        // by 15, giving 0x71f000.
        float x = pt.x + radius;
        float y = pt.y;

        if (y < -(radius - 5)) {
            return 0xffffffff;
        }
        if (y > radius - 5) {
            return 0xff000000;
        }

        // color section width.
        float sw = radius * 2 / (colors.length - 1);
        int idx = (int) (x / sw);
        float p = (x % sw) / sw;

        int c = interpolateColor(new int[] { colors[idx], colors[idx + 1] }, p);

        if (y < 0) {
            // Above center, the white overlay's alpha falls linearly, from opaque at the top edge
            // (p = 0) to none at the center (p = 1), and blendChannel mixes by that alpha.
            p = (y + radius) / (radius);
            int overlay = interpolateColor(WHITE_OVERLAY_COLORS, p);
            float a = Color.alpha(overlay) / 255f;
            c = Color.argb(0xff, blendChannel(Color.red(overlay), Color.red(c), a),
                    blendChannel(Color.green(overlay), Color.green(c), a),
                    blendChannel(Color.blue(overlay), Color.blue(c), a));
        } else {
            p = y / (radius);
            int overlay = interpolateColor(BLACK_OVERLAY_COLORS, p);
            c = Color.argb(0xff, adjustChannel(Color.red(overlay), Color.red(c)),
                    adjustChannel(Color.green(overlay), Color.green(c)),
                    adjustChannel(Color.blue(overlay), Color.blue(c)));
        }

        return c;
    }

    private int blendChannel(int src, int dst, float p) {
        // p is the weight of src, so p = 1 returns src and p = 0 returns dst.
        return (int) (p * src + (1 - p) * dst);
    }

    private int adjustChannel(int src, int dst) {
        // Darkens dst by how far src is below 255, stopping at 0; this approximates the shader's
        // multiply step.
        int r = dst - (0xff - src);
        return r < 0 ? 0 : r;
    }

    private int interpolateColor(int[] colors, float p) {
        // Interpolates all four channels, alpha included, with p running from 0 to 1.
        return Color.argb(
                lerpInt(Color.alpha(colors[0]), Color.alpha(colors[1]), p),
                lerpInt(Color.red(colors[0]), Color.red(colors[1]), p),
                lerpInt(Color.green(colors[0]), Color.green(colors[1]), p),
                lerpInt(Color.blue(colors[0]), Color.blue(colors[1]), p));
    }

    private void setBorderStyle(int color, float strokeWidth, Shader shader,
            Paint.Style strokeStyle) {
        // All four properties are reset on each call, so a shader or style set for one drawing
        // does not carry into the next. drawSlider leaves a shader on borderPaint that the next
        // setBorderStyle clears.
        borderPaint.setColor(color);
        borderPaint.setShader(shader);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(strokeStyle);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float pointToFraction(float x) {
        // The inverse of getRectPoint: shifts x from the centered frame to the track's left end
        // and divides by the track width.
        float tracker = sliderRect.right - sliderRect.left;
        x += tracker / 2;
        return x / tracker;
    }

    private int lerpInt(int value0, int value1, float p) {
        // Math.round rounds halves up, so lerping 255 to 0 at 0.5 gives 128.
        return Math.round((value1 - value0) * p) + value0;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangedListener {

        /**
         * Called when color changed.
         * @param index the index of marker.
         * @param color the new color result.
         * @param fraction the slide trackers' fraction.
         * @param point the position of the marker.
         */
        public void onColorChanged(int index, int color,
                float fraction, PointF point);

    }

    /**
     * Width and height of a marker image, or its default size.
     */
    private class MarkerSize {
        private float width;
        private float height;
    }

}
