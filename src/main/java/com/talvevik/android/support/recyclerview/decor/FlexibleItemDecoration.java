/*
 * Sends RecyclerView's offset and drawing calls to a Decor picked per item by its view type, with
 * the default decor as fallback, and tells that decor whether the item is the adapter's last. The
 * Builder collects decors by view type, the default, and whether drawing goes over or under the
 * items. Items with neither a decor of their own nor a default get zero offsets and nothing drawn.
 */
package com.talvevik.android.support.recyclerview.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * An item decoration that decorates each view type in its own way: items whose view type has no
 * decor of its own get the default decor, or none.
 */
public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The offsets of one item and what is drawn in them.
     */
    public interface Decor {
        void getItemOffsets(Rect outRect, View view, RecyclerView parent, boolean last);

        void draw(Canvas canvas, View view, RecyclerView parent, boolean last);
    }

    private final SparseArray<Decor> decors;
    private final Decor defaultDecor;
    private final boolean drawOver;

    private FlexibleItemDecoration(Builder builder) {
        // The map is copied so that calling setDecor on the builder after build does not change a
        // decoration already built.
        this.decors = builder.decors.clone();
        this.defaultDecor = builder.defaultDecor;
        this.drawOver = builder.drawOver;
    }

    private Decor findDecor(RecyclerView parent, View view) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // For a view type with no entry, get returns the default decor, which is null when none
        // was set.
        return holder != null ? decors.get(holder.getItemViewType(), defaultDecor) : defaultDecor;
    }

    private boolean isLast(RecyclerView parent, View view) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        // A view being removed or not yet bound has NO_POSITION and is never last; with 10 items,
        // only position 9 is.
        return adapter != null && position != RecyclerView.NO_POSITION && position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Decor decor = findDecor(parent, view);
        if (decor != null) {
            decor.getItemOffsets(outRect, view, parent, isLast(parent, view));
        } else {
            // Zeroed explicitly so an item without a decor takes no room, whatever the rect held.
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only one of onDraw and onDrawOver draws, so each decor is painted once per frame, either
        // under or over the item views.
        if (!drawOver) {
            drawDecors(c, parent);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawOver) {
            drawDecors(c, parent);
        }
    }

    private void drawDecors(Canvas c, RecyclerView parent) {
        // Only attached children are walked, so decors are drawn for laid-out items, not for the
        // whole adapter.
        final int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            Decor decor = findDecor(parent, child);
            if (decor != null) {
                decor.draw(c, child, parent, isLast(parent, child));
            }
        }
    }

    public static class Builder {

        private final SparseArray<Decor> decors = new SparseArray<>();
        private Decor defaultDecor;
        private boolean drawOver;

        public Builder(Context context) {
        }

        /**
         * The decor of items whose view type has none of its own.
         */
        public Builder setDefaultDecor(Decor decor) {
            this.defaultDecor = decor;
            return this;
        }

        public Builder setDecor(int viewType, Decor decor) {
            decors.put(viewType, decor);
            return this;
        }

        /**
         * True draws the decors above the items, false (the default) beneath them.
         */
        public Builder setDrawOver(boolean drawOver) {
            this.drawOver = drawOver;
            return this;
        }

        public FlexibleItemDecoration build() {
            return new FlexibleItemDecoration(this);
        }
    }
}
