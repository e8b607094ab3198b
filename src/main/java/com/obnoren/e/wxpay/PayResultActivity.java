/*
 * Receives payment responses from the WeChat SDK and rebroadcasts them inside the app. Subclasses
 * supply the app id. The SDK API object is created in onCreate and reused for later intents.
 * onResp maps the response's error code to a numeric pay code, broadcasts it to the listening pay
 * handler, and closes the activity.
 */
package com.obnoren.e.wxpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.obnoren.sns.wechat.WechatSdkHelper;

public abstract class PayResultActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    protected abstract String getAppId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WechatSdkHelper.createWxApi(this, getAppId());
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see the newest intent rather than the
        // launching one.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Codes sent are 0 for success, 1 for user cancel, 3 for a general error and 4 for any
        // other error. Responses of other types send nothing but still close the activity.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (baseResp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        PayResp payResp = (PayResp) baseResp;
                        // 支付成功
                        sendPayResult(0);
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                switch (baseResp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        //支付取消
                        sendPayResult(1);
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_COMM:
                switch (baseResp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        // 支付失败
                        sendPayResult(3);
                        break;
                }
                break;
            default:
                switch (baseResp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        // 支付不成功
                        sendPayResult(4);
                        break;
                }
                break;
        }
        finish();
    }

    private void sendPayResult(int payCode) {
        Bundle bundle = new Bundle();
        // The action and the extra key must match what WxPayHandler's receiver filters on and
        // reads.
        bundle.putInt("sns_pay_code", payCode);
        Intent intent = new Intent("com.obnoren.sns.wechat.ACTION_WECHAT_PAY");
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }
}
