/*
 * Builds Tencent SDK instances from an app ID and context, and checks SSO login support with a
 * fresh instance on each call.
 */
package com.obnoren.sns.qq;

import android.app.Activity;
import android.content.Context;

import com.tencent.tauth.Tencent;

public class TencentFactory {

    /**
     * Package-private, used by QqLogin and QqShare.
     */
    static Tencent createTencent(Context context, String appId) {
        return Tencent.createInstance(appId, context);
    }

    public static boolean isSsoSupported(Activity activity, String appId) {
        Tencent tencent = createTencent(activity, appId);
        return tencent.isSupportSSOLogin(activity);
    }
}
