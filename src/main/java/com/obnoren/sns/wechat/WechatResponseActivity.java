/*
 * Entry point for WeChat SDK callbacks. Each launch or new intent is passed to handleIntent, which
 * calls onReq or onResp. onResp turns the response's error code and type into an app-local
 * broadcast, then the activity finishes. Auth results go to WechatAuthHandler's receiver, and
 * share results go out on a separate action. Subclasses provide the app id through getAppId.
 */
package com.obnoren.sns.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public abstract class WechatResponseActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WechatSdkHelper.createWxApi(this, getAppId());
        // Every creation, fresh or restored, hands its intent to the SDK.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent on the latest delivery before that delivery is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Every request type falls through to default, and the activity closes without serving it.
        switch (baseReq.getType()) {
            default:
                finish();
                break;
        }
    }

    // Result codes sent on: 0 ok, 1 cancel, 2 denied, 3 error, 4 other;
    // response type 1 is auth, type 2 is share
    @Override
    public void onResp(BaseResp baseResp) {
        // The error code picks the result code, and the type picks the broadcast. Type 1 is cast
        // to SendAuth.Resp and sends an auth broadcast, type 2 sends a share broadcast, and other
        // types send nothing. Example: ERR_AUTH_DENIED on an auth response sends auth code 2 with
        // no token.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (baseResp.getType()) {
                    case 1:
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        // Only a successful auth carries the code WeChat returned, which
                        // WechatAuthHandler exchanges for an access token.
                        sendAuthBroadcast(0, resp.code);
                        break;
                    case 2:
                        sendShareBroadcast(0);
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                switch (baseResp.getType()) {
                    case 1:
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        // Failed auth results send a null token.
                        sendAuthBroadcast(1, null);
                        break;
                    case 2:
                        sendShareBroadcast(1);
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                switch (baseResp.getType()) {
                    case 1:
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        sendAuthBroadcast(2, null);
                        break;
                    case 2:
                        sendShareBroadcast(2);
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_COMM:
                switch (baseResp.getType()) {
                    case 1:
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        sendAuthBroadcast(3, null);
                        break;
                    case 2:
                        sendShareBroadcast(3);
                        break;
                }
                break;
            default:
                switch (baseResp.getType()) {
                    case 1:
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        sendAuthBroadcast(4, null);
                        break;
                    case 2:
                        sendShareBroadcast(4);
                        break;
                }
                break;
        }
        // The activity closes after any response, once the result has been relayed.
        finish();
    }

    public abstract String getAppId();

    private void sendAuthBroadcast(int code, String token) {
        Bundle bundle = new Bundle();
        bundle.putInt("sns_auth_code", code);
        bundle.putString("sns_auth_token", token);
        Intent intent = new Intent("com.obnoren.sns.wechat.ACTION_WECHAT_AUTH");
        // setPackage restricts delivery of the auth code to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private void sendShareBroadcast(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("sns_share_code", code);
        // Share results use their own action, so the auth receiver's filter never matches them.
        Intent intent = new Intent("com.obnoren.sns.wechat.ACTION_WECHAT_SHARE");
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

}
