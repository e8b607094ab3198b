/*
 * Holds a pixel width and height with a landscape flag, reads the current display size from the
 * application context, and compares sizes by their dimensions only.
 */
package com.cloud.reader.common;

import android.util.DisplayMetrics;

import com.cloud.reader.ApplicationInit;

public class ScreenSize {

    public int width;
    public int height;
    public boolean landscape;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ScreenSize(boolean landscape, int width, int height) {
        this(width, height);
        this.landscape = landscape;
    }

    public double getDiagonal() {
        return Math.hypot(width, height);
    }

    public static ScreenSize getScreenSize() {
        DisplayMetrics dm = ApplicationInit.appContext.getResources().getDisplayMetrics();
        // A square display counts as portrait, since the test is strictly greater.
        return new ScreenSize(dm.widthPixels > dm.heightPixels, dm.widthPixels, dm.heightPixels);
    }

    /**
     * landscape is ignored, so sizes with equal width and height are equal whatever their flag;
     * hashCode uses the same two fields, e.g. 1080 by 1920 hashes to 31*1080+1920 = 35400.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ScreenSize) {
            ScreenSize ss = (ScreenSize) o;
            return ss.width == width && ss.height == height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
