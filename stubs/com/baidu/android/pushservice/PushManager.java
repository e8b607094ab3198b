/*
 * Stand-in for PushManager of the Baidu push SDK (com.baidu.android.pushservice, not served here;
 * called by com.obnoren.push.PushManager2). There is no push service to bind to: startWork only
 * logs that, and no onBind reaches the app's PushMessageReceiver.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "push service not available, nothing bound (login type " + loginType + ")");
    }
}
