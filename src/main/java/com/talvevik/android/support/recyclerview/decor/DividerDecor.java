/*
 * Reserves a gap under each item as tall as the theme's listDivider drawable and paints that
 * drawable across the list inside its horizontal padding. FlexibleItemDecoration decides which
 * items get this decor and says whether an item is the last. The Builder only carries the context
 * and the skip-last choice.
 */
package com.talvevik.android.support.recyclerview.decor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line below each item of a vertical list, drawn with the theme's list divider.
 */
public class DividerDecor implements FlexibleItemDecoration.Decor {

    private static final int[] ATTRS = {android.R.attr.listDivider};

    private final Drawable divider;
    private final boolean skipLast;

    private DividerDecor(Builder builder) {
        TypedArray a = builder.context.obtainStyledAttributes(ATTRS);
        // The theme may define no divider, in which case this is null and hasDivider switches off
        // both the offset and the drawing.
        this.divider = a.getDrawable(0);
        a.recycle();
        this.skipLast = builder.skipLast;
    }

    private boolean hasDivider(boolean last) {
        // Offsets and drawing share this test so that a gap is never left without its line and a
        // line is never drawn over no gap.
        return divider != null && !(skipLast && last);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, boolean last) {
        outRect.set(0, 0, 0, hasDivider(last) ? divider.getIntrinsicHeight() : 0);
    }

    @Override
    public void draw(Canvas canvas, View view, RecyclerView parent, boolean last) {
        if (!hasDivider(last)) {
            return;
        }
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // The line starts past the bottom margin and follows the item's translation during
        // animations; for example bottom 100, bottom margin 8 and translationY 4.4 give top 112.
        int top = view.getBottom() + params.bottomMargin + Math.round(view.getTranslationY());
        divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                top + divider.getIntrinsicHeight());
        divider.draw(canvas);
    }

    public static class Builder {

        private final Context context;
        private boolean skipLast;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * True leaves the last item without a divider.
         */
        public Builder setSkipLast(boolean skipLast) {
            this.skipLast = skipLast;
            return this;
        }

        public DividerDecor build() {
            return new DividerDecor(this);
        }
    }
}
