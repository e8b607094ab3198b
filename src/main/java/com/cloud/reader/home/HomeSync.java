/*
 * Schedules a daily broadcast to SignNotificationReceiver at SIGN_HOUR:00 and cancels it on
 * request. Both the schedule and the cancel go through signIntent, which builds the same broadcast
 * PendingIntent each time. Because of that, the cancel in disableSignAlarm matches the alarm that
 * enableSignAlarm set.
 */
package com.cloud.reader.home;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cloud.reader.ApplicationInit;

import java.util.Calendar;

/**
 * 每日签到提醒的定时调度：每天上午固定时间向 SignNotificationReceiver 发送广播。
 */
public class HomeSync {

    /** 提醒时间（时） */
    private static final int SIGN_HOUR = 9;

    /**
     * 启动时调用，确保签到提醒已注册
     */
    public static void start() {
        enableSignAlarm();
    }

    public static void enableSignAlarm() {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.HOUR_OF_DAY, SIGN_HOUR);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        // If 9:00 today is now or already past, the first run moves to tomorrow, so the alarm does
        // not fire at once.
        if (first.getTimeInMillis() <= System.currentTimeMillis()) {
            first.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager am = (AlarmManager) ApplicationInit.appContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time, and the alarm then repeats every
        // day.
        am.setRepeating(AlarmManager.RTC_WAKEUP, first.getTimeInMillis(), AlarmManager.INTERVAL_DAY, signIntent(1));
    }

    public static void disableSignAlarm() {
        AlarmManager am = (AlarmManager) ApplicationInit.appContext.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so the flag-0 intent still matches the alarm set
        // with flag 1.
        am.cancel(signIntent(0));
        NotificationManager manager = (NotificationManager) ApplicationInit.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes any showing notification with id 1235.
        manager.cancel(1235);
    }

    private static PendingIntent signIntent(int flag) {
        Intent intent = new Intent(ApplicationInit.appContext, SignNotificationReceiver.class);
        intent.putExtra("sign_notification_flag", flag);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with this
        // call's flag.
        return PendingIntent.getBroadcast(ApplicationInit.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
