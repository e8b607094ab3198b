package com.obnoren.speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.cloud.SpeechError;

import com.obnoren.player.ErrorRecoveryCheck;

/**
 * Decides whether the cloud engine is set up again in MSC mode after an error: only for an engine
 * that could not be reached (21002), and only while the device is online, since MSC mode
 * synthesises on the server.
 */
class ReinitErrorChecker implements ErrorRecoveryCheck<SpeechError> {

    @Override
    public boolean shouldRecover(Context context, SpeechError error) {
        boolean result = false;
        if (error != null) {
            int code = error.getErrorCode();
            switch (code) {
                case 21002:
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
                    result = info != null && info.isConnected();
                    break;
            }
        }
        return result;
    }
}
