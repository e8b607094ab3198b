/*
 * Gives each item a fixed empty gap above it and draws nothing in it. The Builder turns a
 * dimension resource into the gap's pixel size, and a builder whose setTopSpaceRes was never
 * called builds a gap of zero.
 */
package com.talvevik.android.support.recyclerview.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Empty space above each item.
 */
public class SpaceDecor implements FlexibleItemDecoration.Decor {

    private final int topSpace;

    private SpaceDecor(int topSpace) {
        this.topSpace = topSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, boolean last) {
        outRect.set(0, topSpace, 0, 0);
    }

    @Override
    public void draw(Canvas canvas, View view, RecyclerView parent, boolean last) {
        // The space stays empty.
    }

    public static class Builder {

        private final Context context;
        private int topSpace;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The space as a dimension resource.
         */
        public Builder setTopSpaceRes(int dimenRes) {
            // getDimensionPixelSize rounds to whole pixels, so 8dp on a density of 2 gives a gap
            // of 16 pixels.
            this.topSpace = context.getResources().getDimensionPixelSize(dimenRes);
            return this;
        }

        public SpaceDecor build() {
            return new SpaceDecor(topSpace);
        }
    }
}
