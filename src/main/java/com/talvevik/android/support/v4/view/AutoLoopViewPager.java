/*
 * Advances a looping pager by one page on a timer while auto scroll is on and the caller's adapter
 * has more than one page. A handler that holds only a weak reference to the pager receives one
 * delayed message. When the message arrives, the handler scrolls once and then posts the next
 * message with the current interval. Touch down, detaching from the window and disabling all
 * remove the pending message. Touch up or cancel, attaching to the window and setting an adapter
 * post it again. Auto scroll starts disabled, so setAutoScrollEnable(true) must come before a
 * start call for anything to be posted.
 */
package com.talvevik.android.support.v4.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class AutoLoopViewPager extends LoopViewPager {

    public static final int DEFAULT_INTERVAL = 3000;
    /**
     * Message code shared by posting and removal; the handler acts on this code alone.
     */
    public static final int SCROLL_WHAT = 0;

    private long mIntervalTime;

    private boolean mAutoScrollEnable;

    private Handler mHandler;

    public AutoLoopViewPager(Context context) {
        super(context);
        mIntervalTime = DEFAULT_INTERVAL;
        mAutoScrollEnable = false;
        initAutoLoopViewPager();
    }

    public AutoLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIntervalTime = DEFAULT_INTERVAL;
        mAutoScrollEnable = false;
        initAutoLoopViewPager();
    }

    private void initAutoLoopViewPager() {
        mHandler = new ScrollHandler(this);
    }

    public void setIntervalTime(long intervalTime) {
        mIntervalTime = intervalTime;
    }

    /**
     * Disabling also cancels a pending scroll, but enabling posts nothing; a later start call,
     * touch release, attach or adapter change is needed to begin.
     */
    public void setAutoScrollEnable(boolean enable) {
        mAutoScrollEnable = enable;
        if (!enable) {
            stopAutoScroll();
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        startAutoScroll();
    }

    public void startAutoScroll() {
        sendScrollMessage(mIntervalTime);
    }

    public void startAutoScroll(int delayTime) {
        sendScrollMessage(delayTime);
    }

    public void stopAutoScroll() {
        mHandler.removeMessages(SCROLL_WHAT);
    }

    /**
     * getAdapter returns the caller's adapter here, so the page count is the real one and a single
     * page never auto scrolls.
     */
    private boolean enableAutoScroll() {
        return mAutoScrollEnable && getAdapter() != null && getAdapter().getCount() > 1;
    }

    /**
     * Every post goes through this method, and removing before sending leaves at most one pending
     * message. Repeated starts, such as attach followed by setAdapter, therefore restart the
     * countdown instead of stacking scrolls.
     */
    private void sendScrollMessage(long delayTimeInMills) {
        if (enableAutoScroll()) {
            // drop any pending scroll message
            mHandler.removeMessages(SCROLL_WHAT);
            // send message
            mHandler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The timer stops while a finger is down so it does not move the page during a drag, and
        // restarts with a full interval when the gesture ends; the event is still passed on
        // unchanged.
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startAutoScroll();
                break;
            case MotionEvent.ACTION_DOWN:
                stopAutoScroll();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /*package*/ void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        // Steps the inner index rather than the real one, so the pager moves forward into the next
        // page of the repeated run. For example, with 4 real pages inner 4001 (real 1) goes to
        // 4002 (real 2), never jumping backward.
        int currentItem = getInternalCurrentItem();
        int nextItem = (currentItem + 1);
        setInternalCurrentItem(nextItem, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    /**
     * Static with a weak reference, so a pending delayed message does not keep a detached pager
     * reachable; if the pager has been collected the chain of messages ends.
     */
    private static class ScrollHandler extends Handler {
        private final WeakReference<AutoLoopViewPager> pagerRef;

        public ScrollHandler(AutoLoopViewPager pager) {
            // The no-argument Handler binds to the looper of the constructing thread, so the pager
            // must be created on a looper thread such as the UI thread.
            super();
            pagerRef = new WeakReference<>(pager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCROLL_WHAT:
                    AutoLoopViewPager pager = pagerRef.get();
                    if (pager != null) {
                        pager.scrollOnce();
                        // Posting again after each scroll keeps the loop going, and the interval
                        // is read at each step, so setIntervalTime takes effect from the next
                        // page.
                        pager.sendScrollMessage(pager.mIntervalTime);
                    }
                    break;
            }
        }
    }
}
