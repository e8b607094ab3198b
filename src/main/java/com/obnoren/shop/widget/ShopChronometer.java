/*
 * Shows a countdown to an end time as days, hours, minutes and seconds, redrawn once a second by a
 * Handler. startCountdown sets the end time from a server timestamp plus the remaining
 * milliseconds and draws once. Each later tick measures against the device clock. Ticking runs
 * only while start() has been called and the window is visible. Once the end is at least a full
 * second past, the widget stops and hides itself.
 */
package com.obnoren.shop.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoren.shop.R;

import java.util.Locale;

public class ShopChronometer extends LinearLayout {

    private boolean started;
    private boolean running;
    private boolean windowVisible;

    private TextView dayView;
    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;

    /**
     * Absolute end time in milliseconds, on the clock of the serverTime passed to startCountdown.
     */
    private long endTime;

    public ShopChronometer(Context context) {
        this(context, null);
    }

    public ShopChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);

        inflate(context, R.layout.shop_chronometer, this);

        dayView = (TextView) findViewById(R.id.day);
        hourView = (TextView) findViewById(R.id.hour);
        minuteView = (TextView) findViewById(R.id.minute);
        secondView = (TextView) findViewById(R.id.seconds);
    }

    public void startCountdown(long serverTime, long timeLeftMillis) {
        this.endTime = serverTime + timeLeftMillis;
        // Draws at once so the digits are right before the first tick; this may hide the view
        // immediately if the time has already run out.
        updateViews(serverTime);
    }

    public void start() {
        started = true;
        updateRunning();
    }

    public void stop() {
        started = false;
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching counts as not visible, so pending ticks are cancelled when the view leaves the
        // window.
        windowVisible = false;
        updateRunning();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == View.VISIBLE;
        updateRunning();
    }

    private synchronized void updateViews(long currentTime) {
        // Integer division truncates toward zero, so anything from -999 ms to 999 ms becomes 0.
        // The stop below therefore fires only once the end is at least a full second past.
        long diff = (endTime - currentTime) / 1000;
        boolean shouldStop = diff < 0;

        // Example: 93,784 seconds left gives 1 day (7,384 left), 2 hours (184 left), 3 minutes and
        // 4 seconds, shown as 1, 02, 03, 04. When diff is negative every unit stays 0.
        long days = diff >= 86400 ? diff / 86400 : 0;
        if (days > 0) diff -= days * 86400;

        long hours = diff >= 3600 ? diff / 3600 : 0;
        if (hours > 0) diff -= hours * 3600;

        long minutes = diff >= 60 ? diff / 60 : 0;
        if (minutes > 0) diff -= minutes * 60;

        dayView.setText(String.format(Locale.getDefault(), "%d", days));
        hourView.setText(String.format(Locale.getDefault(), "%02d", hours));
        minuteView.setText(String.format(Locale.getDefault(), "%02d", minutes));
        // A negative leftover is clamped so the seconds field never shows a minus sign.
        secondView.setText(String.format(Locale.getDefault(), "%02d", diff < 0 ? 0 : diff));

        if (shouldStop) {
            // stop() cancels pending ticks through updateRunning, and GONE removes the widget from
            // the layout.
            stop();
            setVisibility(View.GONE);
        }
    }

    private void updateRunning() {
        // Ticks run only when both conditions hold. Comparing with running means repeated start()
        // or visibility calls with no change do nothing.
        boolean shouldRun = windowVisible && started;
        if (shouldRun != running) {
            if (shouldRun) {
                updateViews(System.currentTimeMillis());
                // Message code 2 marks a tick; the first one follows one second after the
                // immediate redraw.
                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
            } else {
                tickHandler.removeMessages(2);
            }
            running = shouldRun;
        }
    }

    /**
     * The no-argument Handler constructor binds messages to the looper of the thread building the
     * view. Each tick redraws and posts the next one while running is true, and a tick that
     * arrives after running turned false is ignored.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (running) {
                updateViews(System.currentTimeMillis());
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };
}
