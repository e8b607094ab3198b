/*
 * Stand-in for StatService of the Baidu mobile statistics SDK (com.baidu.mobstat, not served here;
 * called by com.obnoren.analytics.StatAgent). Nothing is sent anywhere: events, page times,
 * sessions and, once EXCEPTION_LOG is on, uncaught exceptions are written to the Android log
 * under the tag "StatService", together with the app key and channel that were set.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class StatService {

    public static final int EXCEPTION_LOG = 1;

    private static final String TAG = "StatService";

    private static String appKey;
    private static String channel;
    private static int sessionTimeOutSeconds = 30;
    private static int senderDelaySeconds;
    private static boolean exceptionLogOn;

    private static String currentPage;
    private static long pageResumedAt;
    private static long lastPausedAt;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setAppChannel(Context context, String appChannel, boolean saveChannel) {
        channel = appChannel;
    }

    public static void setSessionTimeOut(int seconds) {
        sessionTimeOutSeconds = seconds;
    }

    /**
     * EXCEPTION_LOG logs uncaught exceptions, then hands them on to the handler that was set
     * before.
     */
    public static synchronized void setOn(Context context, int flags) {
        if ((flags & EXCEPTION_LOG) != 0 && !exceptionLogOn) {
            exceptionLogOn = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Log.e(TAG, prefix() + "crash in " + thread.getName(), e);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    public static void setLogSenderDelayed(int seconds) {
        senderDelaySeconds = seconds;
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval,
                                          boolean onlyWifi) {
        Log.i(TAG, prefix() + "send strategy " + strategy + " every " + interval + " after "
                + senderDelaySeconds + " s (nothing is sent: no statistics service)");
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, prefix() + "event " + eventId + " " + label);
    }

    /**
     * A resume more than the session timeout after the last pause starts a new session.
     */
    public static synchronized void onResume(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (lastPausedAt == 0 || now - lastPausedAt > sessionTimeOutSeconds * 1000L) {
            Log.i(TAG, prefix() + "session start");
        }
        currentPage = context.getClass().getName();
        pageResumedAt = now;
    }

    public static synchronized void onPause(Context context) {
        long now = SystemClock.elapsedRealtime();
        String page = context.getClass().getName();
        if (page.equals(currentPage)) {
            Log.i(TAG, prefix() + "page " + page + " " + (now - pageResumedAt) + " ms");
        }
        currentPage = null;
        lastPausedAt = now;
    }

    private static String prefix() {
        return "[" + appKey + "/" + channel + "] ";
    }
}
