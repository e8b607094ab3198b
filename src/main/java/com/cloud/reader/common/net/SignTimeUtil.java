/*
 * Stores the last sign time in the private "sign" preferences. isNewDay reports whether today's
 * date differs from the stored day, comparing both as yyyy/MM/dd strings in the default time zone
 * and locale.
 */
package com.cloud.reader.common.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.cloud.reader.ApplicationInit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SignTimeUtil {
    /**
     * Default when no time is stored. Its date is never today, so isNewDay returns true before the
     * first save.
     */
    private static long noSignTime = -1;
    
    public static void saveLastSignTime(long signTime) {
        SharedPreferences.Editor editor = ApplicationInit.appContext.getSharedPreferences("sign", Context.MODE_PRIVATE).edit();
        editor.putLong("lastSignTime", signTime);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
    
    public static long getLastSignTime() {
        SharedPreferences pref = ApplicationInit.appContext.getSharedPreferences("sign", Context.MODE_PRIVATE);
        return pref.getLong("lastSignTime", noSignTime);
    }
    
    public static boolean isNewDay() {
        Date currentDate = new Date(System.currentTimeMillis());
        Date signDate = new Date(getLastSignTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        return (!dateFormat.format(currentDate).equals(dateFormat.format(signDate)));
    }
}
