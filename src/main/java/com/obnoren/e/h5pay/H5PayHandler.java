/*
 * Declares the web (H5) payment contract: create an order, start payment from an activity, then
 * pass the returned intent back so the page can be redirected. The factory always returns
 * H5PayImpl. PayRequest carries the order plus redirect and notify URLs, and PayOrder holds what
 * order creation returns.
 */
package com.obnoren.e.h5pay;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * H5支付（网页支付）
 */
public abstract class H5PayHandler {
    public static H5PayHandler create() {
        return new H5PayImpl();
    }

    /**
     * @param context needs to be an activity
     */
    public abstract void pay(Activity context, @NonNull PayRequest request);

    public abstract void handleResult(Intent data, WebView webView);

    /**
     * 生成订单：在客户端用商户密钥签名并请求下单
     */
    public abstract PayOrder createOrder(String mchId, String mchCreateIp, String outTradeNo, String totalFee,
                                         String body, String key, String notifyUrl);


    public static class PayRequest {
        public PayOrder order;
        public String successUrl;
        public String notifyUrl;
        public String failUrl;
    }

    public static class PayOrder {
        // 下单金额
        public double money;
        // 订单token_id
        public String tokenId;
        // 订单号
        public String outTradeNo;
        // 交易类型
        public String tradeType;
    }
}
