/*
 * Stand-in for StatUpdateAgent of the Baidu "kirin" update SDK (com.baidu.kirin, not served here;
 * called by com.obnoren.analytics.UpdateAgent). There is no update server: every check answers
 * ALREADY_UP_TO_DATE, and a posted user choice is answered with an empty JSON object. As with a
 * server round trip, the answers reach the listeners later on the main thread.
 */
package com.baidu.kirin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.kirin.objects.KirinCheckState;

import org.json.JSONObject;

import java.util.HashMap;

public class StatUpdateAgent {

    private static final String TAG = "StatUpdateAgent";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static boolean testMode;

    public static void setTestMode() {
        testMode = true;
    }

    public static void checkUpdate(Context context, boolean withDialog, final CheckUpdateListener listener) {
        Log.i(TAG, "no update server, answering up to date (test mode " + testMode + ")");
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.checkUpdateResponse(KirinCheckState.ALREADY_UP_TO_DATE, new HashMap<String, String>());
            }
        });
    }

    public static void postUserChoice(Context context, int choice, final PostChoiceListener listener) {
        Log.i(TAG, "no update server, user choice " + choice + " not sent");
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.postUpdateChoiceResponse(new JSONObject());
            }
        });
    }
}
