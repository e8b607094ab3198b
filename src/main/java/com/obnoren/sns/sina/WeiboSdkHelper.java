/*
 * Factory helpers around the Weibo SDK. One builds a registered share API for the response
 * activity and the share handler; the other asks the SDK's SSO handler whether the Weibo client is
 * installed.
 */
package com.obnoren.sns.sina;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WeiboSdkHelper {

    static IWeiboShareAPI createShareApi(Context context, String appKey) {
        IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(context, appKey);
        // The app is registered with the SDK on every creation, so each returned API is ready to
        // send or handle requests.
        api.registerApp();
        return api;
    }

    public static boolean isWeiboAppInstalled(Activity activity, String appKey, String redirectUrl) {
        AuthInfo authInfo = new AuthInfo(activity, appKey, redirectUrl, "");
        SsoHandler ssoHandler = new SsoHandler(activity, authInfo);
        return ssoHandler.isWeiboAppInstalled();
    }

}
