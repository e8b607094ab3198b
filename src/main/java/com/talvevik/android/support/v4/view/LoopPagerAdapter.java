/*
 * Wraps a caller's PagerAdapter and, when looping is on and there are at least two real pages,
 * presents 2000 repeats of them so the pager can scroll either way as if endless. Positions are
 * reduced to real ones by modulo before instantiateItem and destroyItem reach the wrapped adapter.
 * The other calls pass straight through. A change notification from the wrapped adapter is raised
 * again on this adapter so its pager recounts.
 */
package com.talvevik.android.support.v4.view;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class LoopPagerAdapter extends PagerAdapter {

    /**
     * Number of repeats in loop mode; with 5 real pages the pager sees 10000.
     */
    private static final int MULTIPLE = 2000;
    /**
     * Divisor that places the start in the middle: with 5 pages getFirstPosition is 10000 / 2 =
     * 5000, leaving 5000 pages on each side.
     */
    private static final int FIX = 2;

    private PagerAdapter mWrapped;
    private DataSetObserver mDataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            // Notifies on this adapter, not the wrapped one, so the pager holding this adapter
            // reads the new count.
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    };

    private boolean mIsInLoop = false;

    public LoopPagerAdapter(PagerAdapter wrapped) {
        super();
        mWrapped = wrapped;
        mWrapped.registerDataSetObserver(mDataSetObserver);
    }

    public PagerAdapter getWrapped() {
        return mWrapped;
    }

    void setIsInLoop(boolean isInLoop) {
        mIsInLoop = isInLoop;
    }

    boolean isInLoop() {
        // Loop mode also needs two or more real pages; with 0 or 1 every mapping below is identity
        // and the count is the real count.
        return mIsInLoop && (getRealCount() > 1);
    }

    int getFirstPosition() {
        return isInLoop() ? getCount() / FIX : 0;
    }

    int getRealCount() {
        return mWrapped.getCount();
    }

    int toRealPosition(int position) {
        // Because the first position, 1000 times the real count, is a multiple of that count, it
        // maps to real page 0. For example, with 5 pages inner 5003 gives 3.
        return isInLoop() ? position % getRealCount() : position;
    }

    int toInnerPosition(int realPosition) {
        // Places a real page in the middle block: real 3 with 5 pages gives 5003, and
        // toRealPosition(5003) returns 3.
        return isInLoop() ? (getFirstPosition() + realPosition) : realPosition;
    }

    @Override
    public int getCount() {
        return isInLoop() ? (getRealCount() * MULTIPLE) : getRealCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return mWrapped.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return mWrapped.isViewFromObject(view, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return mWrapped.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mWrapped.destroyItem(container, toRealPosition(position), object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mWrapped.finishUpdate(container);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        mWrapped.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        return mWrapped.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        mWrapped.startUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mWrapped.setPrimaryItem(container, position, object);
    }
}
