/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts the repeat-notification action.
 * Cancelling also removes the notification with id 1236. Both methods build the same action with
 * request code 0, so the PendingIntent used for cancelling matches the scheduled one.
 */
package com.cloud.reader.home;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cloud.reader.ApplicationInit;

public class NotificationScheduler {

    /**
     * 启动通知的定时调度，3天以后开始第一次通知，每次通知间隔3天
     */
    public static void scheduleRepeat() {
        Intent intentNotify = new Intent("com.cloud.reader.RepeatNotificationReceiver.RepeatNotification");
        intentNotify.putExtra("notification_flag", 1);
        // FLAG_UPDATE_CURRENT replaces the extras of any existing matching PendingIntent, so the
        // receiver sees notification_flag 1.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationInit.appContext, 0, intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ApplicationInit.appContext.getSystemService(Context.ALARM_SERVICE);
        // 3 * 24 * 60 * 60 * 1000L is 259,200,000 ms: the first alarm fires that long after now
        // and then repeats at the same interval.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L,
                3 * 24 * 60 * 60 * 1000L, pendingIntent);
    }

    /**
     * 取消定时通知
     */
    public static void cancelRepeat() {
        Intent intentNotify = new Intent("com.cloud.reader.RepeatNotificationReceiver.RepeatNotification");
        intentNotify.putExtra("notification_flag", 0);
        // Extras are not part of PendingIntent matching, so a flag of 0 here still matches the
        // scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationInit.appContext, 0, intentNotify, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) ApplicationInit.appContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        NotificationManager manager = (NotificationManager) ApplicationInit.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1236);
    }
}
