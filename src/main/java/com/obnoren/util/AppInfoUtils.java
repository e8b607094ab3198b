package com.obnoren.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Name and version of this app as the PackageManager reports them from the manifest.
 */
public class AppInfoUtils {

    /**
     * versionName of the manifest, or def when the package can't be read or has none.
     */
    public static String getVersionName(Context context, String def) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : def;
    }

    /**
     * versionCode of the manifest, or 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * The application label, e.g. android:label of the manifest.
     */
    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        return String.valueOf(pm.getApplicationLabel(appInfo));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
