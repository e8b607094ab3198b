/*
 * Implements the dispatcher checks by forwarding each one to an SDK helper. The first three go to
 * WechatSdkHelper, SSO support goes to TencentFactory, and the Weibo check goes to WeiboSdkHelper.
 * It keeps no state.
 */
package com.obnoren.sns;

import android.app.Activity;
import android.content.Context;

import com.obnoren.sns.qq.TencentFactory;
import com.obnoren.sns.sina.WeiboSdkHelper;
import com.obnoren.sns.wechat.WechatSdkHelper;

class SnsDispatcherImpl extends SnsDispatcher {

    @Override
    public boolean isAppInstalled(Context context, String appId) {
        // The installed check asks whether the WeChat app is supported.
        return WechatSdkHelper.isWxAppSupported(context, appId);
    }

    @Override
    public boolean isAppAvailable(Context context, String appId) {
        // Availability is answered by the timeline-support check.
        return WechatSdkHelper.isTimelineSupported(context, appId);
    }

    @Override
    public boolean isVersionSupported(Context context, String appId) {
        // Version support is answered by the favorite-support check.
        return WechatSdkHelper.isFavoriteSupported(context, appId);
    }

    @Override
    public boolean isSsoSupported(Activity activity, String appId) {
        return TencentFactory.isSsoSupported(activity, appId);
    }

    @Override
    public boolean isWeiboAppInstalled(Activity activity, String appKey, String redirectUrl) {
        return WeiboSdkHelper.isWeiboAppInstalled(activity, appKey, redirectUrl);
    }
}
