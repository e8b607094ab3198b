/*
 * A ViewPager that wraps any adapter it is given in a LoopPagerAdapter and converts between the
 * real page positions callers use and the inner positions the base class uses. A private listener
 * registered with the base class watches scrolling. When the pager rests on the first or last
 * inner page, that listener jumps without animation to the same real page in the middle block. It
 * converts each callback to real positions and relays it through a second listener to the caller's
 * listeners, which are kept in a local list rather than registered with the base class. Key
 * handling sets a flag so setCurrentItem knows its index is already inner.
 */
package com.talvevik.android.support.v4.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class LoopViewPager extends ViewPager {

    private boolean mIsInLoop;
    private LoopPagerAdapter mAdapter;
    private List<OnPageChangeListener> mOnPageChangeListeners;
    private boolean mInKeyEvent;

    public LoopViewPager(Context context) {
        super(context);
        mIsInLoop = false;
        initLoopViewPager();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsInLoop = false;
        initLoopViewPager();
    }

    /**
     * Runs after field initializers, so the loop listener already exists; it becomes the only
     * listener the base class holds directly.
     */
    private void initLoopViewPager() {
        addOnPageChangeListener(mLoopPageChangeListener);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Adds rather than replaces, so calling this twice keeps both listeners.
        addOnPageChangeListener(listener);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // The identity check sends only the internal listener to the base class; every other
        // listener goes to the local list and receives real positions. A listener added twice is
        // called twice.
        if (mLoopPageChangeListener == listener) {
            super.addOnPageChangeListener(listener);
        } else {
            if (mOnPageChangeListeners == null) {
                mOnPageChangeListeners = new ArrayList<>();
            }
            mOnPageChangeListeners.add(listener);
        }
    }

    public void setIsInLoop(boolean isInLoop) {
        // Stored here and copied into each new wrapper in setAdapter, so it can be called before
        // or after an adapter is set.
        mIsInLoop = isInLoop;
        if (mAdapter != null) {
            mAdapter.setIsInLoop(mIsInLoop);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (adapter != null) {
            // Each non-null adapter gets a fresh wrapper, and the pager moves to real page 0,
            // which in loop mode is the middle position getFirstPosition.
            mAdapter = new LoopPagerAdapter(adapter);
            mAdapter.setIsInLoop(mIsInLoop);
            super.setAdapter(mAdapter);
            setCurrentItem(0, false);
        } else {
            // Null clears both the base adapter and the wrapper, so getAdapter falls back to the
            // base class and getCurrentItem reports 0.
            super.setAdapter(adapter);
            mAdapter = null;
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        // Returns the caller's adapter, not the wrapper; getLoopAdapter returns the one the base
        // class holds.
        return mAdapter != null ? mAdapter.getWrapped() : super.getAdapter();
    }

    public PagerAdapter getLoopAdapter() {
        return mAdapter;
    }

    @Override
    public int getCurrentItem() {
        // Reports the real page, for example inner 5003 with 5 pages reads as 3.
        return mAdapter != null ? mAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // During key handling ViewPager passes its own internal index.
        boolean internal = mInKeyEvent;
        mInKeyEvent = false;
        super.setCurrentItem(internal ? item : mAdapter.toInnerPosition(item), smoothScroll);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // The finally block clears the flag even when no setCurrentItem happened or the base call
        // throws.
        mInKeyEvent = true;
        try {
            return super.executeKeyEvent(event);
        } finally {
            mInKeyEvent = false;
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Compares real positions and smooth scrolls only on a change; asking for the current real
        // page again does nothing.
        if (getCurrentItem() != item) {
            setCurrentItem(item, true);
        }
    }

    /*package*/ int getInternalCurrentItem() {
        // Raw inner index, used by auto scroll to step forward without mapping.
        return super.getCurrentItem();
    }

    /**
     * Takes an inner index and skips the real-to-inner mapping.
     */
    public void setInternalCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    private OnPageChangeListener mLoopPageChangeListener = new OnPageChangeListener() {
        // Both start at -1 so the first callbacks always differ from them.
        private float mPreviousOffset = -1;
        private float mPreviousPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mAdapter != null) {
                int realPosition = mAdapter.toRealPosition(position);
                // When two consecutive scroll callbacks report zero offset at an outer edge (inner
                // 0 or count - 1), the pager jumps without animation to the same real page in the
                // middle block. For example, with 5 pages inner 9999 is real 4 and jumps to 5004.
                if (positionOffset == 0
                        && mPreviousOffset == 0
                        && (position == 0 || position == mAdapter.getCount() - 1)) {
                    setCurrentItem(realPosition, false);
                }
                mPreviousOffset = positionOffset;
                if (mInternalLoopPageChangeListener != null) {
                    // On the last real page the offset is not forwarded. Past halfway it reports
                    // real page 0, otherwise the last page, both with zero offset. For example,
                    // with 5 pages real 4 at offset 0.7 is reported as page 0, offset 0.
                    if (realPosition != mAdapter.getRealCount() - 1) {
                        mInternalLoopPageChangeListener.onPageScrolled(realPosition, positionOffset,
                                positionOffsetPixels);
                    } else {
                        if (positionOffset > .5) {
                            mInternalLoopPageChangeListener.onPageScrolled(0, 0.0f, 0);
                        } else {
                            mInternalLoopPageChangeListener.onPageScrolled(realPosition, 0.0f, 0);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mAdapter != null) {
                int realPosition = mAdapter.toRealPosition(position);
                // Suppresses a repeated selection of the same real page, such as the one the edge
                // jump triggers.
                if (mPreviousPosition != realPosition) {
                    mPreviousPosition = realPosition;
                    if (mInternalLoopPageChangeListener != null) {
                        mInternalLoopPageChangeListener.onPageSelected(realPosition);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mAdapter != null) {
                // Reads the base index directly because getCurrentItem would already return a real
                // position.
                int position = LoopViewPager.super.getCurrentItem();
                int realPosition = mAdapter.toRealPosition(position);
                // The edge jump also happens here, once scrolling goes idle on inner 0 or the last
                // inner page.
                if (state == ViewPager.SCROLL_STATE_IDLE
                        && (position == 0 || position == mAdapter.getCount() - 1)) {
                    setCurrentItem(realPosition, false);
                }
                if (mInternalLoopPageChangeListener != null) {
                    mInternalLoopPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        }
    };

    /**
     * Relays the already-mapped callbacks to each caller listener in the order they were added.
     */
    private OnPageChangeListener mInternalLoopPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mOnPageChangeListeners != null) {
                for (OnPageChangeListener listener : mOnPageChangeListeners) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mOnPageChangeListeners != null) {
                for (OnPageChangeListener listener : mOnPageChangeListeners) {
                    listener.onPageSelected(position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListeners != null) {
                for (OnPageChangeListener listener : mOnPageChangeListeners) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        }
    };
}
