/*
 * Shows and updates ongoing notifications for downloads, one per task, keyed by the hash code of
 * the task's referer string. showNotification builds the notification once, then reshapes its
 * platform content view: where the text's parent layout can be targeted it swaps in a progress bar
 * layout, otherwise it prefixes the progress text. updateProgress later rewrites that view and
 * re-posts the notification under the same id, and cancelNotification removes it. The notification
 * manager is looked up on the first shown notification, so updates and cancels before that return
 * without effect.
 */
package com.cloud.reader.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cloud.reader.ApplicationInit;
import com.toutiao.reader.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadNotifier {
    /**
     * Maps the referer hash code, also used as the notification id and the PendingIntent request
     * code, to the posted notification; a plain HashMap, not synchronized.
     */
    private HashMap<Integer, Notification> notifications = new HashMap<Integer, Notification>();
    private NotificationManager notificationManager;
    /**
     * Static and set once any notification gets the progress bar layout; from then on
     * updateProgress uses the progress bar ids for every notification.
     */
    private static final AtomicBoolean progressBarActive = new AtomicBoolean(false);

    private static class Holder {
        private static final DownloadNotifier instance = new DownloadNotifier();
    }

    public DownloadNotifier() {
    }

    public static DownloadNotifier getInstance() {
        return Holder.instance;
    }

    public void showNotification(DownloadTask task) {
        if (task == null || TextUtils.isEmpty(task.getReferer())) return;

        // Tasks with any extra flag set get no notification.
        if (task.getExtraFlags() != 0) {
            return;
        }

        // A referer that already has a notification is left as it is, so calling this again does
        // not reset its progress.
        if (!notifications.containsKey(task.getReferer().hashCode())) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) ApplicationInit.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ApplicationInit.appContext);
            builder.setWhen(0);
            builder.setSmallIcon(R.drawable.flavor_icon);
            builder.setTicker(task.getDisplayName());
            builder.setContentTitle(task.getDisplayName());
            builder.setContentText("0%");
            builder.setContentIntent(createContentIntent(task.getType(), task.getReferer(), task.getLocalPath()));

            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the user from swiping the notification away, leaving
            // cancelNotification to remove it.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            RemoteViews contentView = notification.contentView;
            int layoutId = contentView.getLayoutId();
            // The content view's layout is inflated locally only to inspect which platform title
            // and text views it has; changes are then applied through the RemoteViews.
            View rootView = View.inflate(ApplicationInit.appContext, layoutId, null);
            int titleId = ApplicationInit.appContext.getResources().getIdentifier("title", "id", "android");
            View title = rootView.findViewById(titleId);
            if (title != null && title instanceof TextView) {
                contentView.setBoolean(titleId, "setSingleLine", true);
                contentView.setFloat(titleId, "setTextSize", 18);
            }
            int textId = ApplicationInit.appContext.getResources().getIdentifier("text", "id", "android");
            View progressView = rootView.findViewById(textId);
            if (progressView != null && progressView instanceof TextView && progressView.getParent() != null) {
                ColorStateList textColors = ((TextView) progressView).getTextColors();

                ViewGroup parentView = (ViewGroup) progressView.getParent();
                // The parent needs a real id because removeAllViews and addView on RemoteViews
                // address views by id.
                if (parentView != null && parentView instanceof LinearLayout && parentView.getId() > 0) {
                    progressBarActive.compareAndSet(false, true);

                    contentView.removeAllViews(parentView.getId());
                    RemoteViews progressBar = new RemoteViews(ApplicationInit.appContext.getPackageName(), R.layout.layout_progressbar);
                    // 1. remove textView, add progressBar
                    // 2. set progress 0
                    contentView.addView(parentView.getId(), progressBar);
                    contentView.setProgressBar(R.id.progressBar, 100, 0, false);
                    contentView.setTextViewText(R.id.text, "0%");
                    contentView.setFloat(R.id.text, "setTextSize", 16);

                    if (textColors != null) {
                        // Copies the platform text's default-state colour onto the new text, black
                        // when none matches.
                        contentView.setTextColor(R.id.text, textColors.getColorForState(new int[0], Color.BLACK));
                    }
                } else {
                    String progressName = ApplicationInit.appContext.getString(R.string.downloading_prefix) + "0%";
                    contentView.setTextViewText(textId, progressName);

                    contentView.setFloat(textId, "setTextSize", 16);
                }
            }

            notificationManager.notify(task.getReferer().hashCode(), notification);
            notifications.put(task.getReferer().hashCode(), notification);
        }
    }

    public void cancelNotification(String idstr) {
        if (notificationManager == null || TextUtils.isEmpty(idstr)) return;
        notificationManager.cancel(idstr.hashCode());
        notifications.remove(idstr.hashCode());
    }

    public void updateProgress(String idstr, int progress) {
        if (notificationManager == null || TextUtils.isEmpty(idstr)) return;

        // Progress is on a scale ten times the displayed percent and only multiples of 10 trigger
        // a redraw: 550 shows 55%, while 555 is skipped.
        if (progress % 10 == 0) {
            Notification notification = notifications.get(idstr.hashCode());
            if (notification != null) {
                RemoteViews contentView = notification.contentView;
                if (contentView != null) {
                    if (progressBarActive.get()) {
                        contentView.setProgressBar(R.id.progressBar, 100, progress / 10, false);
                        contentView.setTextViewText(R.id.text, progress / 10 + "%");
                    } else {
                        int textId = ApplicationInit.appContext.getResources().getIdentifier("text", "id", "android");
                        String progressName = ApplicationInit.appContext.getString(R.string.downloading_prefix) + progress / 10 + "%";
                        contentView.setTextViewText(textId, progressName);
                    }
                    // Re-posting under the same id replaces the shown notification with the
                    // updated view.
                    notification.contentView = contentView;
                    notificationManager.notify(idstr.hashCode(), notification);
                }
            }
        }
    }

    private PendingIntent createContentIntent(int type, String idstr, String path) {
        Intent launchIntent = new Intent();
        launchIntent.putExtra("type", type);
        launchIntent.putExtra("idstr", idstr);
        launchIntent.putExtra("path", path);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so the latest type, id and path win; the intent names no component.
        return PendingIntent.getActivity(ApplicationInit.appContext, idstr.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * True only for the values 15, 16 and 1.
     */
    public static boolean isTerminalState(final int state) {
        return state == 15
                || state == 16
                || state == 1;
    }
}
