/*
 * Declares the WeChat payment contract. The factory always builds a WxPayHandler, pay sends a
 * prepared order and reports the result through PayCallback, and release drops the result
 * listener.
 */
package com.obnoren.e.wxpay;

import android.content.Context;

public abstract class PayHandler {
    public static PayHandler create(Context context, String wxAppId) {
        return new WxPayHandler(context, wxAppId);
    }

    public abstract void pay(String appId, String partnerId, String prepayId, String packageValue,
                             String nonceStr, String timeStamp, String sign, String extData, PayCallback callback);

    public abstract void release();

    public interface PayCallback {
        void onPayError(int payCode);

        void onPaySuccess(int payCode, String tips);
    }
}
