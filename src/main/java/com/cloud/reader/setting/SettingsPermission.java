/*
 * Reports whether the app may write system settings: from API 23 it asks Settings.System.canWrite,
 * and earlier versions always return true.
 */
package com.cloud.reader.setting;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SettingsPermission {
    public static boolean canWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //安卓6以上 判断权限
            return Settings.System.canWrite(context);
        }
        return true;
    }
}
