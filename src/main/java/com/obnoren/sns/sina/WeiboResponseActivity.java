/*
 * Receives the Weibo client's reply to a share, relays it inside the app as a package-scoped
 * broadcast, then closes itself. onCreate builds the share API, and the API is then handed each
 * delivered intent. The SDK calls back onResponse, which maps the error code to the share code
 * that WeiboShareHandler's receiver listens for. Subclasses supply the app key through getAppKey.
 */
package com.obnoren.sns.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;

public abstract class WeiboResponseActivity extends Activity
        implements IWeiboHandler.Request, IWeiboHandler.Response {

    private IWeiboShareAPI shareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any intent is handled, because onNewIntent relies on this field already
        // being set.
        shareApi = WeiboSdkHelper.createShareApi(this, getAppKey());
        // The launching intent goes to the SDK here only when the activity is recreated with saved
        // state; a fresh launch hands nothing over at this point.
        if (savedInstanceState != null) {
            shareApi.handleWeiboResponse(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery, so a later recreation
        // re-handles this intent and not the first one.
        setIntent(intent);
        shareApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onRequest(BaseRequest baseRequest) {
        // Incoming requests are not served; the activity just closes.
        finish();
    }

    // Share result codes sent on: 0 ok, 1 cancel, 2 failure
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Only responses of type 1 produce a broadcast. Error code 0, 1 or 2 is forwarded
        // unchanged as the share code, and other codes or types send nothing. Example: errCode 1
        // with type 1 broadcasts code 1.
        switch (baseResponse.errCode) {
            case 0:
                switch (baseResponse.getType()) {
                    case 1:
                        sendShareBroadcast(0);
                        break;
                }
                break;
            case 1:
                switch (baseResponse.getType()) {
                    case 1:
                        sendShareBroadcast(1);
                        break;
                }
                break;
            case 2:
                switch (baseResponse.getType()) {
                    case 1:
                        sendShareBroadcast(2);
                        break;
                }
                break;
        }
        // The activity closes in every case, whether or not a broadcast went out.
        finish();
    }

    public abstract String getAppKey();

    private void sendShareBroadcast(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("sns_share_code", code);
        Intent intent = new Intent("com.obnoren.sns.sina.ACTION_SINA_SHARE");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

}
