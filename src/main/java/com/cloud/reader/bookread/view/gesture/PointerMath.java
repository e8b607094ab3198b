/*
 * Measures the straight-line distance between the first two touch pointers of a multi-touch event.
 */
package com.cloud.reader.bookread.view.gesture;

import android.view.MotionEvent;

public class PointerMath {
    public static float getPointerSpacing(MotionEvent e) {
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
}
