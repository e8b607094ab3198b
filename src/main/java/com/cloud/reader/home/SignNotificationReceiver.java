/*
 * Handles the sign-in reminder broadcast by posting notification 1235, which opens
 * SignDispatcherActivity with from_notify set. The reminder is posted only when three things hold:
 * the broadcast carries a nonzero flag, the sign alarm setting is on, and SignTimeUtil.isNewDay()
 * returns true.
 */
package com.cloud.reader.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cloud.reader.common.net.SignTimeUtil;
import com.cloud.reader.setting.ReadSettings;
import com.toutiao.reader.R;
import com.obnoren.util.AppInfoUtils;

public class SignNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int nFlag = intent.getIntExtra("sign_notification_flag", 0);
        if (nFlag == 0) {
            // 如果签到通知标志为0则直接跳过
            return;
        }

        boolean isLaunchNotification = ReadSettings.getInstance().isSignAlarmEnable();

        // 如果提醒设置为false,或当天已签到则直接跳过
        if (!isLaunchNotification || !SignTimeUtil.isNewDay()) {
            return;
        }

        // 清除之前的签到通知
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1235 is separate from the repeat notification's 1236, so the two are shown and
        // cleared independently.
        manager.cancel(1235);

        String title = AppInfoUtils.getAppName(context);
        String text = context.getString(R.string.sign_notification_text, title);

        Intent intentNoti = new Intent(context, SignDispatcherActivity.class);
        intentNoti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The dispatcher reads this through TAG_FROM_NOTIFY and passes it on when it must start
        // the app.
        intentNoti.putExtra(SignDispatcherActivity.TAG_FROM_NOTIFY, true);
        // FLAG_UPDATE_CURRENT keeps the extra current on an existing PendingIntent with request
        // code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentNoti, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.flavor_icon);
        builder.setTicker(text);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Replaces the builder's flags: tapping dismisses the notification, and its sound repeats
        // until the user responds.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        manager.notify(1235, notification);
    }
}
