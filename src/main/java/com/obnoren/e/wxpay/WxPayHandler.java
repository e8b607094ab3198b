/*
 * Sends WeChat pay requests and waits for the broadcast PayResultActivity sends once WeChat
 * answers. A receiver is registered on the first pay call, and an AtomicBoolean keeps at most one
 * active. The receiver unregisters itself after handling one result, and release unregisters it
 * early.
 */
package com.obnoren.e.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.obnoren.sns.wechat.WechatSdkHelper;

import java.util.concurrent.atomic.AtomicBoolean;

class WxPayHandler extends PayHandler {
    private IWXAPI wxApi;
    private BroadcastReceiver payReceiver;
    private Context context;
    private final AtomicBoolean registered = new AtomicBoolean(false);

    WxPayHandler(Context context, String wxAppId) {
        this.context = context;
        wxApi = WechatSdkHelper.createWxApi(context, wxAppId);
    }

    @Override
    public void pay(String appId, String partnerId, String prepayId, String packageValue,
                    String nonceStr, String timeStamp, String sign, String extData, PayCallback callback) {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;//预付单号
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;//随机数
        req.timeStamp = timeStamp;//时间戳
        req.sign = sign;//签名
        req.extData = extData;
        wxApi.sendReq(req);

        // If a receiver is already registered, this call's callback is not used; the earlier
        // callback receives the next result.
        if (registered.compareAndSet(false, true)) {
            payReceiver = new PayResultReceiver(callback);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obnoren.sns.wechat.ACTION_WECHAT_PAY");
            context.registerReceiver(payReceiver, intentFilter);
        }
    }

    @Override
    public void release() {
        unregisterPayReceiver();
    }

    private void unregisterPayReceiver() {
        // compareAndSet turns a second call into a no-op, so release after the receiver has
        // already fired does not unregister twice.
        if (registered.compareAndSet(true, false)) {
            context.unregisterReceiver(payReceiver);
            payReceiver = null;
        }
    }

    private class PayResultReceiver extends BroadcastReceiver {
        private PayCallback callback;

        public PayResultReceiver(PayCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.obnoren.sns.wechat.ACTION_WECHAT_PAY")) {
                // A missing code defaults to 4 and is reported as an error. Code 1 (user cancel)
                // calls neither callback method, yet the receiver is still unregistered.
                int payCode = intent.getIntExtra("sns_pay_code", 4);
                switch (payCode) {
                    case 0:
                        if (callback != null) callback.onPaySuccess(payCode, "WeChatPay!");
                        break;
                    case 3:
                    case 4:
                        if (callback != null) callback.onPayError(payCode);
                        break;
                }
                unregisterPayReceiver();
            }
        }
    }
}
