package com.obnoren.support.v4.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh: pulling down on content that cannot scroll further up moves everything down
 * and reveals the wizard's header, which sits above the top edge. Released past the refresh
 * height, the layout stays open at that height and calls the listener until stopRefreshing.
 */
public class RefreshLayout extends FrameLayout {

    /** A pull moves the content by this part of the finger's way. */
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIMATION_DURATION = 250;

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Told the pull offset (pixels the content is moved down) whenever it changes.
     */
    public interface OnRefreshScrollListener {
        void onScroll(int y);
    }

    /**
     * Decides on which child a pull may start.
     */
    public interface RefreshFilter {
        boolean isTargetValid(View target);

        boolean canScrollUp(ViewGroup parent, View target);
    }

    public static class RefreshLayoutParams extends FrameLayout.LayoutParams {
        public RefreshLayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private OnRefreshListener refreshListener;
    private OnRefreshScrollListener scrollListener;
    private RefreshFilter refreshFilter = new DefaultRefreshFilter();
    private RefreshWizard refreshWizard;

    private boolean refreshEnable = true;
    private boolean refreshing;
    private int refreshHeight;
    private int offset;
    private int state;

    private final int touchSlop;
    private float downY;
    private int dragStartOffset;
    private boolean dragging;
    private ValueAnimator animator;

    public RefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnScrollListener(OnRefreshScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setRefreshFilter(RefreshFilter filter) {
        this.refreshFilter = filter;
    }

    public void setRefreshWizard(RefreshWizard wizard) {
        this.refreshWizard = wizard;
    }

    /**
     * How far the content must be pulled for a refresh, and how far it stays open while refreshing.
     */
    public void setRefreshHeight(int height) {
        this.refreshHeight = height;
    }

    /**
     * Switches pulling on or off; a refresh already running goes on until stopRefreshing.
     */
    public void setRefreshEnable(boolean enable) {
        this.refreshEnable = enable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Opens the header in the refreshing state without calling the listener; the caller starts the
     * loading itself and ends it with stopRefreshing.
     */
    public void autoRefresh() {
        if (refreshing || refreshWizard == null) {
            return;
        }
        refreshing = true;
        setState(3);
        animateOffsetTo(refreshHeight);
    }

    public void stopRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        setState(0);
        animateOffsetTo(0);
    }

    /**
     * This layout pulls from the top only; a finished "load more" ends the same running refresh.
     */
    public void loadMoreComplete() {
        stopRefreshing();
    }

    /**
     * The child a pull acts on: the top-most visible one that reaches below the top edge (the
     * wizard's header lies above it).
     */
    private View findTarget() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.getBottom() > getPaddingTop()) {
                return child;
            }
        }
        return null;
    }

    private boolean canStartPull() {
        if (!isEnabled() || !refreshEnable || refreshing || refreshWizard == null || refreshHeight <= 0) {
            return false;
        }
        View target = findTarget();
        return refreshFilter.isTargetValid(target) && !refreshFilter.canScrollUp(this, target);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && canStartPull()) {
                    startDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Reached when no child took the touch: a pull may start here as well.
                return canStartPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (ev.getY() - downY > touchSlop && canStartPull()) {
                        startDrag(ev.getY());
                    }
                    return dragging;
                }
                int value = dragStartOffset + (int) ((ev.getY() - downY) * DRAG_RATE);
                setOffset(Math.max(0, value));
                setState(offset >= refreshHeight ? 2 : 1);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    finishDrag();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(float y) {
        dragging = true;
        downY = y;
        if (animator != null) {
            animator.cancel();
        }
        dragStartOffset = offset;
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void finishDrag() {
        if (offset >= refreshHeight) {
            refreshing = true;
            setState(3);
            animateOffsetTo(refreshHeight);
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        } else {
            setState(0);
            animateOffsetTo(0);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            refreshWizard.setState(newState);
        }
    }

    private void setOffset(int value) {
        if (offset == value) {
            return;
        }
        offset = value;
        scrollTo(0, -value);
        if (refreshWizard != null) {
            refreshWizard.onOffsetChanged(value);
        }
        if (scrollListener != null) {
            scrollListener.onScroll(value);
        }
    }

    private void animateOffsetTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

}
