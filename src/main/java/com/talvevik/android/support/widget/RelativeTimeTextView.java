/*
 * Text view that shows how long ago a reference time was and refreshes itself every second while
 * it is attached and its window is visible. The attach, detach and visibility callbacks update two
 * flags and call refreshTicking, which starts or stops a self-reposting handler message. Each tick
 * and each setReferenceTime call rebuilds the text in updateText.
 */
package com.talvevik.android.support.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.talvevik.android.env.widget.CompatTextView;

public class RelativeTimeTextView extends CompatTextView
{
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis.
     */
    private long referenceTime;
    /**
     * Shown instead of the relative string for times up to one minute old; when null or empty, the
     * relative string is used.
     */
    private CharSequence justNowText;

    /**
     * {@code true} when in the attached to window state
     */
    private boolean attached;
    /**
     * {@code true} when this view is visible to the
     * user.
     */
    private boolean windowVisible;

    /**
     * {@code true} when this view is ticking
     */
    private boolean ticking;

    /**
     * Attached ticking each second
     */
    private Handler tickHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (ticking)
            {
                updateText();
                // Reposts itself only while ticking stays true; refreshTicking removes pending
                // messages with the same what value to stop the loop.
                sendMessageDelayed(Message.obtain(this, 2), DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    public RelativeTimeTextView(Context context)
    {
        super(context);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setJustNow(@StringRes int resId)
    {
        justNowText = getContext().getResources().getText(resId);
    }

    public void setJustNow(CharSequence justNowText)
    {
        this.justNowText = justNowText;
    }

    public void setReferenceTime(long time)
    {
        referenceTime = time;
        updateText();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        attached = true;
        refreshTicking();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        windowVisible = false;
        refreshTicking();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == VISIBLE;
        refreshTicking();
    }

    private synchronized void updateText()
    {
        long now = System.currentTimeMillis();
        long diffMillis = now - referenceTime;
        CharSequence text;
        // Times from 0 to 60 s in the past use justNowText, while future and older times go to
        // DateUtils at minute resolution; 30 s ago shows the just-now text and 5 minutes ago shows
        // an abbreviated relative string.
        if (diffMillis >= 0 && diffMillis <= DateUtils.MINUTE_IN_MILLIS && !TextUtils.isEmpty(justNowText))
        {
            text = justNowText;
        } else
        {
            text = DateUtils.getRelativeTimeSpanString(referenceTime, now,
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        }
        setText(text);
    }

    private void refreshTicking()
    {
        // Only a change of state acts, so repeated visibility callbacks neither double the loop
        // nor re-render; starting renders at once, ahead of the first one-second tick.
        boolean newTicking = windowVisible && attached;
        if (newTicking != ticking)
        {
            if (newTicking)
            {
                updateText();
                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), DateUtils.SECOND_IN_MILLIS);
            } else
            {
                tickHandler.removeMessages(2);
            }
            ticking = newTicking;
        }
    }
}
