/*
 * Static helpers for the WeChat SDK. They create a registered IWXAPI, build the two OAuth URLs
 * used by WechatAuthHandler, and check what the installed WeChat client supports. Each support
 * check creates and registers a fresh API instance.
 */
package com.obnoren.sns.wechat;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Locale;

public class WechatSdkHelper {

    public static IWXAPI createWxApi(Context context, String appId) {
        // Passing the application context means any reference the SDK keeps is to the application,
        // not to an activity.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        api.registerApp(appId);
        return api;
    }

    static String buildAccessTokenUrl(String code, String appId, String appSecret) {
        // Values are inserted exactly as given, with no URL encoding, and the app secret travels
        // in the query string.
        return String.format(Locale.getDefault(),
                "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%1$s&secret=%2$s&code=%3$s&grant_type=authorization_code",
                appId, appSecret, code);
    }

    static String buildUserInfoUrl(String accessToken, String openId) {
        return String.format(Locale.getDefault(),
                "https://api.weixin.qq.com/sns/userinfo?access_token=%1$s&openid=%2$s",
                accessToken, openId);
    }

    /**
     * True only when the client is installed and the SDK reports API support.
     */
    public static boolean isWxAppSupported(Context context, String appId) {
        IWXAPI api = WechatSdkHelper.createWxApi(context, appId);
        return api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    /**
     * Both this check and isFavoriteSupported need the client installed. Each compares the
     * reported API level against its own fixed threshold.
     */
    public static boolean isTimelineSupported(Context context, String appId) {
        IWXAPI api = WechatSdkHelper.createWxApi(context, appId);
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= 553779201;
    }

    public static boolean isFavoriteSupported(Context context, String appId) {
        IWXAPI api = WechatSdkHelper.createWxApi(context, appId);
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= 570425345;
    }

}
