/*
 * Stand-in for IWeiboShareAPI of the Weibo SDK (com.sina.weibo.sdk.api.share, not served here;
 * used by com.obnoren.sns.sina.WeiboSdkHelper, WeiboShareHandler and WeiboResponseActivity). The
 * calls as the share code makes them; WeiboShareSDK gives the working stand-in.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    boolean sendRequest(Activity activity, BaseRequest request);

    boolean shareMessageToWeiyou(Activity activity, Bundle bundle);
}
