/*
 * Schedules a one-shot reminder that opens EyestrainActivity after the reading interval chosen in
 * ReadSettings. scheduleReminder reads the setting on a new thread. It cancels if the interval is
 * -1 or canRemind is false; otherwise it creates a Timer only when none exists. When the task
 * fires and reminding is still allowed, it posts message 0 to a Handler, which starts the activity
 * from the top of the stack, and then cancels the timer. Timer creation and cancelTimer both lock
 * on the class, so at most one timer is held.
 */
package com.cloud.reader.bookread;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.BaseActivity.ActivityType;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.zone.novelzone.TROChapterActivity;

import java.util.Timer;
import java.util.TimerTask;

public class EyestrainManager {
    /**
     * True from timer creation until cancelTimer; the task checks it before posting.
     */
    public static boolean timerActive;
    protected static boolean suspended;
    private static Timer timer;
    private static boolean ignoring;
    /**
     * Indexed by the ReadSettings value: index 0 holds -1, meaning off, and index 1 gives 5 * 60 *
     * 1000 = 300000 ms.
     */
    public static final long intervalsMs[] = {-1, //
            5 * 60 * 1000, //
            15 * 60 * 1000, //
            30 * 60 * 1000, //
            45 * 60 * 1000, //
            60 * 60 * 1000, //
    };

    /**
     * Created during class initialization, so it binds to the looper of whichever thread first
     * initializes this class; the timer thread posts here to reach that thread.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    openEyestrainActivity();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public static void scheduleReminder() {
        // Settings and the activity stack are read on a new thread, not the caller's.
        new Thread(new Runnable() {
            public void run() {
                int strainPeriod = ReadSettings.getInstance().getEyestrainCumulate();
                // Example: a setting of 0 maps to -1, so any pending timer is cancelled and
                // nothing is scheduled.
                if (getInterval(strainPeriod) == -1 || !canRemind()) {
                    cancelTimer();
                    return;
                }

                synchronized (EyestrainManager.class) {
                    // When a timer already exists the call does nothing, so the earlier deadline
                    // stands rather than restarting.
                    if (timer == null) {
                        timerActive = true;
                        timer = new Timer("eyestrain_timer_" + System.currentTimeMillis());
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Checked again at fire time. If reminding is not allowed then,
                                // nothing is posted and timer stays set, so later scheduleReminder
                                // calls add no timer until cancelTimer runs.
                                if (timerActive && canRemind()) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(0);
                                    }
                                    cancelTimer();
                                }
                            }
                        }, getInterval(strainPeriod));
                    }
                }
            }
        }).start();
    }

    /**
     * Does nothing but log when no timer is held, so repeated calls are harmless.
     */
    public static synchronized void cancelTimer() {
        if (timer != null) {
            timerActive = false;
            timer.cancel();
            timer = null;
        }
        Logger.debug("-- clean timer --");
    }

    public static void openEyestrainActivity() {
        BaseActivity activity = ActivityStack.getInstance().peek();
        // With an empty stack no activity is started and the reminder is dropped.
        if (activity != null) {
            activity.startActivity(new Intent(activity, EyestrainActivity.class));
        }
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static void setSuspended(boolean suspended) {
        EyestrainManager.suspended = suspended;
    }

    public static boolean isIgnoring() {
        return ignoring;
    }

    public static void setIgnoring(boolean ignoring) {
        EyestrainManager.ignoring = ignoring;
    }

    /**
     * True only when the top activity is one of the listed reading types (ro_chapter counts unless
     * it is a TROChapterActivity) and LoaderFacade reports no subscription in progress.
     */
    public static boolean canRemind() {
        boolean result = false;

        BaseActivity topActivity = ActivityStack.getInstance().peek();
        if (topActivity != null) {
            ActivityType acType = topActivity.getActivityType();
            boolean top = acType != null
                    && (acType == ActivityType.text_view
                    || acType == ActivityType.text_chapter
                    || (acType == ActivityType.ro_chapter && !(topActivity instanceof TROChapterActivity))
                    || acType == ActivityType.view_image
                    || acType == ActivityType.vip_image
                    || acType == ActivityType.chm_index2
                    || acType == ActivityType.chm_viewer2
                    || acType == ActivityType.epub_info
                    || acType == ActivityType.umd_cartoon_browser
                    || acType == ActivityType.image_browser);

            result = top;

            // SubscribeDialog sets this flag while it is shown, so no reminder opens over it.
            if (result && LoaderFacade.isSubscribing()) {
                result = false;
            }
        }

        return result;
    }

    public static long getInterval(int period) {
        // No bounds check: a period outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        return intervalsMs[period];
    }
}
