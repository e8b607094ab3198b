/*
 * Stand-in for WeiboShareSDK of the Weibo SDK (com.sina.weibo.sdk.api.share, not served here;
 * called by com.obnoren.sns.sina.WeiboSdkHelper). There is no Weibo app on this device: the
 * IWeiboShareAPI it gives registers nothing, sends no post (so a share never reports success) and
 * finds no Weibo answer in any intent it is handed.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new NoWeiboApi();
    }

    private static class NoWeiboApi implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return false;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            return false;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request) {
            return false;
        }

        @Override
        public boolean shareMessageToWeiyou(Activity activity, Bundle bundle) {
            return false;
        }
    }
}
