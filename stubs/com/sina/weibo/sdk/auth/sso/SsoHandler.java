/*
 * Stand-in for SsoHandler of the Weibo SDK (com.sina.weibo.sdk.auth.sso, not served here; asked by
 * com.obnoren.sns.sina.WeiboSdkHelper). There is no Weibo app on this device to sign in with.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;

public class SsoHandler {

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public boolean isWeiboAppInstalled() {
        return false;
    }
}
