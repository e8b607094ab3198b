/*
 * Stand-in for AuthInfo of the Weibo SDK (com.sina.weibo.sdk.auth, not served here; made by
 * com.obnoren.sns.sina.WeiboSdkHelper): the app key, redirect URL and scope of a Weibo sign-in,
 * which the stand-in SsoHandler has no Weibo app to hand to.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
