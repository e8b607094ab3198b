/*
 * Static helpers over SharedPreferences: first-launch flag and play mode in the TtsPlayer file,
 * plus clearing whole preference files. Every write uses commit, which blocks until saved.
 */
package com.obnoren.player;

import android.content.Context;
import android.content.SharedPreferences;

public class TtsPrefs {

    public static boolean isFirstLaunch(Context context) {
        String prefsName = "TtsPlayer";
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Returns true only on the first call and stores false, so a second call returns false
        // until the file is cleared.
        boolean first = prefs.getBoolean("isFirstInit", true);
        if (first) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isFirstInit", false);
            editor.commit();
        }
        return first;
    }

    public static int getPlayMode(Context context) {
        String prefsName = "TtsPlayer";
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Mode defaults to 0 when never set.
        return prefs.getInt("bookPlayMode", 0);
    }

    public static void setPlayMode(Context context, int mode) {
        String prefsName = "TtsPlayer";
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bookPlayMode", mode);
        editor.commit();
    }

    public static void clearAll(Context context) {
        // These names match the engines' getPrefsName files; running engines keep their in-memory
        // speed and alias until reload.
        clearPrefs(context, "TtsPlayer");
        clearPrefs(context, "IFlyTekCloud");
        clearPrefs(context, "IFlyTekLocal");
    }

    public static void clearPrefs(Context context, String prefsName) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
