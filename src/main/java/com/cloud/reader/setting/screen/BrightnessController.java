/*
 * Converts an integer brightness level to a window brightness fraction, applies it to an
 * Activity's window, and switches the system between automatic and manual brightness modes.
 * setBrightnessMode is the entry point. Manual mode first records the system mode and then applies
 * the stored level through postBrightness. Automatic mode clears the window override and can
 * restore the recorded mode. The static autoBrightness field carries the recorded mode between
 * these calls.
 */
package com.cloud.reader.setting.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;

import com.cloud.logging.Logger;

public class BrightnessController {

    /**
     * The system automatic mode recorded by rememberSystemAutoBrightness. It stays false until
     * that runs, so a restore before then does nothing.
     */
    private static boolean autoBrightness = false;
    /**
     * Both message codes expect an Activity in obj and the level in arg1. Any other obj is
     * ignored.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1120) {
                if (msg.obj != null && msg.obj instanceof Activity) {
                    handleThemedBrightness((Activity) msg.obj, msg.arg1);
                }
            }
            else if (msg.what == 1130) {
                if (msg.obj != null && msg.obj instanceof Activity) {
                    handlePlainBrightness((Activity) msg.obj, msg.arg1);
                }
            }
        }
    };

    public static void rememberSystemAutoBrightness(Context context) {
        autoBrightness = isSystemAutoBrightness(context);
        Logger.debug("-- system auto brightness:" + autoBrightness + " --");
    }

    /**
     * This switches the system back only when automatic mode was recorded. A recorded manual mode
     * leaves the system setting untouched.
     */
    public static void restoreSystemAutoBrightness(Context context) {
        if (autoBrightness) {
            setSystemAutoBrightness(context, autoBrightness);
        }
        Logger.debug("-- system auto brightness:" + autoBrightness + " --");
    }

    /**
     * A missing setting or any read failure is logged and reported as false, meaning manual.
     */
    public static boolean isSystemAutoBrightness(Context context) {
        boolean autoBrightness = false;
        try {
            int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            autoBrightness = mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? true : false;
        }
        catch (Exception e) {
            Logger.error(e);
        }
        return autoBrightness;
    }

    /**
     * -1 returns -1, which the window treats as no override. Other values are clamped to 0–255 and
     * divided by 255, so 128 gives about 0.502. Devices flagged by DeviceBrightnessCompat are
     * raised to their minimum and, when adjust is true, remapped by adjustBrightness. Other
     * devices get a floor of 0.04, so 5 (about 0.0196) becomes 0.04.
     */
    public static float toScreenFraction(int progress, boolean adjust) {
        float fraction = -1f;
        if (progress == -1) {
            fraction = -1f;
        }
        else {
            if (progress > 255) {
                progress = 255;
            }
            else if (progress < 0) {
                progress = 0;
            }
            fraction = ((float) progress) / 255.0f;
            if (DeviceBrightnessCompat.getInstance().needsMinBrightness()) {
                if (fraction < DeviceBrightnessCompat.getInstance().getMinBrightness()) {
                    fraction = DeviceBrightnessCompat.getInstance().getMinBrightness();
                }
                if (adjust) {
                    fraction = DeviceBrightnessCompat.getInstance().adjustBrightness(fraction);
                }
            }
            else {
                if (fraction < 0.04f) {
                    fraction = 0.04F;
                }
            }
        }
        return fraction;
    }

    /**
     * Skips a null activity, leaves out the device remapping step, and logs any exception from the
     * window.
     */
    public static void setWindowBrightness(Activity activity, int brightness) {
        if (activity != null) {
            try {
                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                layoutParams.screenBrightness = toScreenFraction(brightness, false);
                activity.getWindow().setAttributes(layoutParams);
            }
            catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public static void setWindowBrightnessAdjusted(Activity activity, int brightness) {
        if (activity != null) {
            try {
                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                layoutParams.screenBrightness = toScreenFraction(brightness, true);
                activity.getWindow().setAttributes(layoutParams);
            }
            catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Writes the mode and then notifies observers of that setting's URI. Any exception, such as
     * missing write permission, is logged.
     */
    public static void setSystemAutoBrightness(Context context, boolean auto) {
        try {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            context.getContentResolver().notifyChange(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), null);
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void setBrightnessMode(final Activity activity, boolean auto, boolean followSystem) {
        if (auto) {
            setWindowBrightnessAdjusted(activity, -1);
            if (followSystem) {
                restoreSystemAutoBrightness(activity);
            }
        }
        else {
            // This must run before the level is applied, so that a later switch back to automatic
            // can restore the system mode.
            rememberSystemAutoBrightness(activity);
            postBrightness(activity, BrightnessSetting.getBrightness(activity));
        }
    }

    private static void handlePlainBrightness(Activity activity, int brightness) {
        setWindowBrightness(activity, brightness);
    }

    private static void handleThemedBrightness(Activity activity, int brightness) {
        setWindowBrightnessAdjusted(activity, brightness);
    }

    /**
     * Drops any queued 1120 message so that a stale level cannot override this one. It then
     * applies the level at once on the calling thread.
     */
    public static void postBrightness(Activity activity, int brightness) {
        if (messageHandler != null && messageHandler.hasMessages(1120)) {
            messageHandler.removeMessages(1120);
        }
        handleThemedBrightness(activity, brightness);
    }
}
