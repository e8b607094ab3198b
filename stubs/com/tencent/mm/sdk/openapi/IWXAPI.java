/*
 * Stand-in for IWXAPI of the WeChat open SDK (com.tencent.mm.sdk.openapi, not served here; used by
 * com.obnoren.sns.wechat.WechatSdkHelper, WechatAuthHandler and WechatResponseActivity for WeChat
 * sign-in). The calls as the sign-in code makes them; WXAPIFactory gives the working stand-in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    int getWXAppSupportAPI();
}
