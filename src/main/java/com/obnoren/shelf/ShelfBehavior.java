package com.obnoren.shelf;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;

/**
 * AppBarLayout Behavior;
 * 主要实现不允许滑动功能；
 */
public class ShelfBehavior extends AppBarLayout.Behavior {

    /**
     * When false, direct touches on the app bar are ignored so it cannot be dragged. Nested-scroll
     * callbacks are not overridden here.
     */
    private boolean mEnable = true;

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child,
                                         MotionEvent ev) {
        //return true to intercept the MotionEvents and prevent them from being given the children of the CoordinatorLayout
        return mEnable && super.onInterceptTouchEvent(parent, child, ev);
        // return false when you want the CoordinatorLayout to handle the MotionEvent as normal
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        //return true when you want the CoordinatorLayout to stop the event from being propagated further
        return mEnable && super.onTouchEvent(parent, child, ev);
    }
}
