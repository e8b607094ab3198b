/*
 * Keeps the Traditional Chinese switch as a boolean in one private preferences file, through a
 * single shared instance that other code reads as an EnvSetup.
 */
package com.talvevik.android.env.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvevik.android.env.EnvSetup;

/**
 * Keeps the environment choices in the application's SharedPreferences.
 */
public class SharedPrefEnvSetup implements EnvSetup {
    private static final String PREFS_NAME = "env_setup";
    private static final String KEY_ZH2HANT = "zh2hant";
    private static final SharedPrefEnvSetup GLOBAL = new SharedPrefEnvSetup();

    public static SharedPrefEnvSetup getGlobal() {
        return GLOBAL;
    }

    private SharedPreferences getPrefs(Context context) {
        // Going through the application context makes every caller, whatever Context it holds,
        // reach the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Off until set.
     */
    @Override
    public boolean isZh2Hant(Context context) {
        return getPrefs(context).getBoolean(KEY_ZH2HANT, false);
    }

    public void setZh2Hant(Context context, boolean zh2Hant) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following isZh2Hant already sees the new value.
        getPrefs(context).edit().putBoolean(KEY_ZH2HANT, zh2Hant).apply();
    }
}
