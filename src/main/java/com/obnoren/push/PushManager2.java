/*
 * Static entry point to the push service: startPush calls PushManager.startWork with the
 * application context of the given context and login type 0, while init does nothing.
 */
package com.obnoren.push;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;

/**<p>推送消息管理
 */
public final class PushManager2 {

    public static void init(Context context) {
    }

    public static void startPush(Context context, String apiKey) {
        startPushWork(context, 0, apiKey);
    }

    private static void startPushWork(Context context, int loginType, String apiKey) {
        // 注意此处使用的context是 getApplicationContext()
        PushManager.startWork(context.getApplicationContext(), loginType, apiKey);
    }
}
