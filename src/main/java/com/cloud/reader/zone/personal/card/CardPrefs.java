/*
 * Keeps per-user, once-per-day flags in SharedPreferences. The file name comes from the session
 * user id, with "null" used when there is none, so user 42 reads and writes
 * "card_42_shared_prefs". markShown stores the current time in milliseconds under a key.
 * isShownToday is true when that stored time falls on the current local calendar day or lies in
 * the future.
 */
package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cloud.reader.zone.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CardPrefs {

    private static String getPrefsName() {
        String userId = SessionManager.getUserId();
        if (TextUtils.isEmpty(userId)) {
            userId = "null";
        }
        return String.format(Locale.getDefault(), "card_%1$s_shared_prefs", userId);
    }

    public static boolean isShownToday(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);

        // A missing key reads as -1, and a stored 0 is treated the same way: not shown.
        long time = prefs.getLong(key, -1);
        if (time > 0) {
            long current = System.currentTimeMillis();
            if (current < time) {
                // stored time lies in the future: treat as already shown
                return true;
            }
            // Days are compared as formatted strings in the default time zone, so 23:59 and 00:01
            // the next day differ and the flag expires.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            String now = format.format(new Date(current));

            String last = format.format(new Date(time));

            if (TextUtils.equals(last, now)) {
                return true;
            }
        }
        return false;
    }

    public static void markShown(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, System.currentTimeMillis());
        // commit writes synchronously, so a following isShownToday read already sees the new time.
        editor.commit();
    }

}
