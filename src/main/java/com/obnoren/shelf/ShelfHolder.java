/*
 * Base holder for a shelf entry that remembers the item and listener bound to it and turns clicks,
 * long clicks, delete clicks and cover requests into listener calls carrying the holder, its
 * adapter position and that item. The item is set only through bindShelfData, which the adapter
 * calls when the holder is given a different item. Subclasses draw the text and cover and react to
 * edit mode and selection.
 */
package com.obnoren.shelf;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 图书UI holder；
 */
public abstract class ShelfHolder<ShelfData extends ShelfItem> extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Null until first bound; isShelfDataEqual is false then, so the first bind always stores the
     * item.
     */
    private ShelfData mTempShelfData;
    private ShelfListener mOnShelfListener;

    public ShelfHolder(View itemView) {
        super(itemView);
    }

    final boolean isShelfDataEqual(ShelfData shelfData) {
        // Uses equals, so an equal item counts as the same one and skips a rebind.
        return mTempShelfData != null && mTempShelfData.equals(shelfData);
    }

    final void bindShelfData(ShelfData shelfData) {
        mTempShelfData = shelfData;
    }

    final void bindShelfListener(ShelfListener<ShelfData> listener) {
        mOnShelfListener = listener;
    }

    final void bindShelfCover() {
        if (mOnShelfListener != null) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder's position is
            // not known, such as during pending updates, so the listener may receive -1.
            mOnShelfListener.onProcessCover(this, getAdapterPosition(), mTempShelfData);
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnShelfListener != null) {
            mOnShelfListener.onClick(this, getAdapterPosition(), mTempShelfData);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnShelfListener != null) {
            mOnShelfListener.onLongClick(this, getAdapterPosition(), mTempShelfData);
        }
        // true consumes the long press, so Android does not also deliver onClick when the
        // finger lifts.
        return true;
    }

    abstract void bindItemUI(ShelfData data);

    abstract void updateItemUI(boolean isInEditModel);

    public abstract void updateShelfCover(ShelfData data, Drawable cover);

    public void onDelClick() {
        if (mOnShelfListener != null) {
            mOnShelfListener.onDelClick(this, getAdapterPosition(), mTempShelfData);
        }
    }

    abstract void select();

    abstract void clear();
}
