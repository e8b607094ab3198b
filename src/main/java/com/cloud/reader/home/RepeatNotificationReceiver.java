/*
 * Handles the repeating alarm broadcast by posting notification 1236, which opens the main
 * CloudReader screen. After NotificationCompat builds it, the code edits the notification's
 * content RemoteViews. The platform title may then wrap to two lines at 13sp, and the row holding
 * the body text is hidden.
 */
package com.cloud.reader.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cloud.reader.app.CloudReader;
import com.toutiao.reader.R;

public class RepeatNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without the extra default to 0 and are ignored; the scheduled alarm sets 1.
        int nFlag = intent.getIntExtra("notification_flag", 0);
        if (nFlag == 0) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the earlier notification under the same id before a new one is posted.
        manager.cancel(1236);

        String text = context.getString(R.string.local_notification_text);
        Intent intentNoti = new Intent(Intent.ACTION_MAIN);
        intentNoti.addCategory(Intent.CATEGORY_LAUNCHER);
        intentNoti.setComponent(new ComponentName(context.getPackageName(), CloudReader.class.getName()));
        intentNoti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Flags 0: an existing PendingIntent with the same launcher intent and request code 0 is
        // reused as is.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentNoti, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(0);
        builder.setSmallIcon(R.drawable.flavor_icon);
        builder.setTicker(text);
        builder.setContentTitle(text);
        builder.setContentText("");
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Assigning replaces any flags the builder set. Auto-cancel dismisses the notification on
        // tap, and insistent repeats its sound until the user responds.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        // 标题取消单行限制，最多显示两行并调整字号
        RemoteViews rv = notification.contentView;
        // The layout is inflated locally only to find which platform views it contains. Changes
        // are applied through the RemoteViews, not through this View.
        View contentView = View.inflate(context, rv.getLayoutId(), null);
        // The title id is looked up by name in the android package, since it is not a public
        // constant.
        final int idTitle = context.getResources().getIdentifier("title", "id", "android");
        final View title = contentView.findViewById(idTitle);
        if (title != null && title instanceof TextView) {
            rv.setBoolean(idTitle, "setSingleLine", false);
            rv.setInt(idTitle, "setMaxLines", 2);
            rv.setFloat(idTitle, "setTextSize", 13f);
        }
        // 隐藏正文所在的布局

        final int idText = context.getResources().getIdentifier("text", "id", "android");
        View contentText = contentView.findViewById(idText);
        if (contentText != null && contentText.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) contentText.getParent();
            // RemoteViews can change visibility only by view id, so a parent without a positive id
            // stays visible.
            if (viewGroup != null && viewGroup.getId() > 0) {
                rv.setViewVisibility(viewGroup.getId(), View.GONE);
            }
        }
        manager.notify(1236, notification);
    }
}
