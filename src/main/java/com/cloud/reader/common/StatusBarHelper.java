/*
 * Finds the status bar height in pixels and keeps it in a static field shared by all callers.
 * loadStatusBarHeight serves the value at once from memory or from the "setting" preferences.
 * Otherwise it schedules resolveHeight 100 ms later on the main thread and reports through
 * HeightCallback. resolveHeight tries preferences, then AppUtils, saving a positive AppUtils
 * value, and falls back to a reflected system dimension and finally to a density table.
 */
package com.cloud.reader.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cloud.logging.Logger;
import com.cloud.reader.util.AppUtils;

import java.lang.reflect.Field;

public class StatusBarHelper {

    public interface HeightCallback {
        void onHeightReady(int height);
    }

    /**
     * Zero or less means not yet known; every lookup treats values at or below 0 as missing.
     */
    private static int statusBarHeight = 0;

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    public static void loadStatusBarHeight(final Activity activity, final HeightCallback callback) {
        if (activity == null) {
            throw new NullPointerException("activity is null.");
        } else if (!AppUtils.isMainThread()) {
            throw new RuntimeException("the function runned a thread.");
        }

        // The callback runs synchronously when a height is already known and otherwise on the main
        // looper after the delay, so callers must handle both timings.
        if (statusBarHeight <= 0) {
            statusBarHeight = readCachedHeight(activity);
            if (statusBarHeight <= 0) {
                // Bound to the main looper, since the thread check above passed; the lookup then
                // runs in a later message rather than during this call.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0x1004:
                                // Whatever resolveHeight returns is stored here, even a fallback
                                // value, so the in-memory field can hold an estimate that
                                // preferences do not.
                                statusBarHeight = resolveHeight(activity);
                                if (callback != null) {
                                    callback.onHeightReady(statusBarHeight);
                                }
                                break;

                            default:
                                super.handleMessage(msg);
                                break;
                        }
                    }
                };

                handler.sendEmptyMessageDelayed(0x1004, 100);
            } else if (callback != null) {
                callback.onHeightReady(statusBarHeight);
            }
        } else if (callback != null) {
            callback.onHeightReady(statusBarHeight);
        }
    }

    public static int readCachedHeight(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return sp.getInt("StatusBarHeight", 0);
    }

    public static int resolveHeight(Activity activity) {
        // Returns the field without touching preferences once it is positive; a null activity also
        // returns the field, possibly 0.
        if (statusBarHeight > 0 || activity == null) {
            return statusBarHeight;
        }

        SharedPreferences sp = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        int sbh = sp.getInt("StatusBarHeight", 0);
        if (sbh <= 0) {
            sbh = AppUtils.getStatusBarHeight(activity);
            // Assigned before the check, so a non-positive AppUtils result leaves the field at
            // that value while the fallbacks below are tried.
            statusBarHeight = sbh;
            if (sbh <= 0) {
                sbh = getHeightFromResources(activity);
                if (sbh <= 0) {
                    sbh = estimateHeightFromDensity(activity);
                }
                // fallback values are returned without being cached
                return sbh;
            } else {
                // commit writes synchronously, so later readCachedHeight calls see the value at
                // once.
                sp.edit().putInt("StatusBarHeight", sbh).commit();
            }
        } else {
            statusBarHeight = sbh;
        }
        return statusBarHeight;

    }

    @SuppressWarnings("rawtypes")
    private static int getHeightFromResources(Activity activity) {
        Class c;
        int x = 0, sbar = 0;
        try {
            // Reads the resource id of the platform's internal status_bar_height dimension by
            // reflection; any failure is logged at debug level and yields 0, which sends
            // resolveHeight on to the density estimate.
            c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            sbar = activity.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            Logger.debug(e);
        }
        return sbar;
    }

    public static int estimateHeightFromDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        int statusBarHeight;
        // Fixed pixel heights per density bucket, e.g. 240 dpi gives 38. A density between buckets
        // such as 213 falls to the default branch and gets 25, one above 320 such as 480 gets 50,
        // and each default-branch case is logged as an error.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_XHIGH:
                statusBarHeight = 50;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = 38;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = 25;
                break;
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = 19;
                break;
            default:
                if (metrics.densityDpi < DisplayMetrics.DENSITY_LOW){
                    statusBarHeight = 19;
                } else if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH){
                    statusBarHeight = 50;
                } else {
                    statusBarHeight = 25;
                }
                Logger.error("displayMetrics.densityDpi: " + metrics.densityDpi + " statusBarHeight: " + statusBarHeight);
        }

        return statusBarHeight;
    }

}
