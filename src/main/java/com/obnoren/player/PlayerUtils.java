/*
 * Thin wrappers over system services: the ringer mode through AudioManager and the wireless
 * settings screen through an Intent.
 */
package com.obnoren.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;

public class PlayerUtils {

    /**
     * The phone's ringer mode (AudioManager.RINGER_MODE_*); 2 is normal.
     */
    public static int getVolumeMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    /**
     * A refused change is only logged, so the caller cannot tell it failed; the ringer mode then
     * stays as it was.
     */
    public static void setVolumeMode(Context context, int mode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            audioManager.setRingerMode(mode);
        } catch (SecurityException e) {
            // leaving Do Not Disturb needs the notification policy access the user has not given
            Log.e("PlayerUtils", "setRingerMode " + mode, e);
        }
    }

    public static void openWirelessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs a new task, else startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
