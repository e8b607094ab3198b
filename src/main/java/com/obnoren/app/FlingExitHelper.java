/*
 * Detects a rightward fling across the screen and asks a callback whether to exit.
 * handleTouchEvent must see every event of a gesture: it feeds the GestureDetector and tracks
 * whether the finger ever moved left. When onFling accepts the gesture and the callback agrees, it
 * returns true so the caller can consume that event.
 */
package com.obnoren.app;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 统一的滑动返回效果
 * <p>
 * 此处实现了直接拦截event
 */
public class FlingExitHelper implements GestureDetector.OnGestureListener
{
    private GestureDetector detector;
    private boolean tracking;
    private float lastX;
    private int minFlingDistance;
    private static boolean dragging = false;
    private FlingExitCallback callback;
    /**
     * Set by onFling from the callback's answer; handleTouchEvent reads it once and clears it.
     */
    private boolean exitRequested;

    public FlingExitHelper(Activity owner, FlingExitCallback callback)
    {
        detector = new GestureDetector(owner, this);
        this.callback = callback;
        // One fifth of the display width, for example 216 px on a display 1080 px wide.
        minFlingDistance = owner.getWindowManager().getDefaultDisplay().getWidth() / 5;
    }

    public boolean handleTouchEvent(MotionEvent ev)
    {
        // The detector runs first, so a fling it recognizes on ACTION_UP sets exitRequested before
        // this same call returns.
        detector.onTouchEvent(ev);
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                exitRequested = false;
                tracking = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
            default:
                // Any move to the left of the previous position ends tracking for the rest of the
                // gesture, so onFling then rejects it.
                if (ev.getX() < lastX || dragging)
                {
                    tracking = false;
                }
                break;
        }
        lastX = ev.getX();
        if (exitRequested)
        {
            exitRequested = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY)
    {
        if (!tracking)
        {
            // the gesture moved left at some point
            return false;
        }
        // Accepts a rightward swipe longer than minFlingDistance, faster than 150 px/s
        // horizontally and flatter than 2:1; a swipe with dx 300 and dy 100 passes since 100 <
        // 150, while one with dy 200 fails.
        if (e2.getX() - e1.getX() > minFlingDistance
                && Math.abs(velocityX) > 150
                && ((Math.abs(e1.getY() - e2.getY()) < (Math.abs(e1.getX() - e2.getX()) * 0.5))))
        {
            if (callback != null)
            {
                exitRequested = callback.onFlingExit();
            }
            tracking = false;
            return false;
        } else
        {
            tracking = false;
            return false;
        }
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    public interface FlingExitCallback
    {
        boolean onFlingExit();
    }
}
