/*
 * Implements web payment through the imported pay plugin. createOrder must run off the main
 * thread: it builds a signed XML request, posts it to the gateway with OkHttp, and turns a status
 * of "0" into a PayOrder or returns null. pay and handleResult must run on the main thread. pay
 * stores the redirect URLs and hands the order to the plugin, and handleResult reads the result
 * code, loads the success or fail URL into the WebView, then clears the stored URLs.
 */
package com.obnoren.e.h5pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.utils.MD5;
import com.switfpass.pay.utils.SignUtils;
import com.switfpass.pay.utils.XmlUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class H5PayImpl extends H5PayHandler {
    /**
     * Set by pay and cleared by handleResult, so a result uses the URLs of the most recent pay
     * call on this instance.
     */
    private String successUrl;
    private String notifyUrl;
    private String failUrl;

    @Override
    public void pay(Activity context, @NonNull PayRequest request) {
        ensureMainThread();

        // The URLs are stored before the order check, so they are kept even when request.order is
        // null and no payment starts.
        successUrl = request.successUrl;
        notifyUrl = request.notifyUrl;
        failUrl = request.failUrl;

        PayOrder order = request.order;
        if (order != null) {
            RequestMsg msg = new RequestMsg();
            msg.setMoney(order.money);
            msg.setTokenId(order.tokenId);
            msg.setOutTradeNo(order.outTradeNo);
            msg.setTradeType(order.tradeType);

            PayPlugin.unifiedH5Pay(context, msg);
        }
    }

    @Override
    public void handleResult(Intent data, WebView webView) {
        ensureMainThread();
        if (data != null) {
            Bundle bundle = data.getExtras();
            String resultCode = bundle.getString("resultCode");
            // The comparison ignores case. "notpay" leaves the page unchanged, and any other
            // value, including a missing code, loads the fail URL.
            if (!TextUtils.isEmpty(resultCode) && resultCode.equalsIgnoreCase("success")) {
                //支付成功,跳转到成功页面
                if (webView != null) {
                    if (!TextUtils.isEmpty(successUrl)) {
                        webView.loadUrl(successUrl);
                    }
                }
            } else if (!TextUtils.isEmpty(resultCode) && resultCode.equalsIgnoreCase("notpay")) {
                // 取消支付
            } else {
                // 支付失败
                if (webView != null) {
                    if (!TextUtils.isEmpty(failUrl)) {
                        webView.loadUrl(failUrl);
                    }
                }
            }
        }
        // Cleared even when data is null, so a later handleResult without a new pay has no URL to
        // load.
        successUrl = null;
        notifyUrl = null;
        failUrl = null;
    }

    @Override
    public PayOrder createOrder(String mchId, String mchCreateIp, String outTradeNo,
            String totalFee, String body, String key, String notifyUrl) {
        // Orders are always created with the trade type MainApplication.PAY_WX_WAP.
        return requestOrder(mchId, mchCreateIp, outTradeNo, totalFee, body, key, notifyUrl,
                MainApplication.PAY_WX_WAP);
    }

    private PayOrder requestOrder(String mchId, String mchCreateIp, String outTradeNo,
                                  String totalFee, String body, String key, String notifyUrl,
                                  String tradeType) {
        // Throws IllegalStateException on the main thread because execute() below blocks until the
        // gateway answers.
        ensureBackground();
        try {
            String requestXml = buildRequestXml(mchId, mchCreateIp, outTradeNo, totalFee,
                    body, key, notifyUrl);
            final String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml");
            RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), requestXml);

            OkHttpClient client = new OkHttpClient.Builder().build();
            Request.Builder builder = new Request.Builder();
            builder.url(MainApplication.PAY_GATEWAY);
            builder.post(requestBody);
            Request request = builder.build();
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                byte[] bytesResponse = response.body().bytes();
                if (bytesResponse != null && bytesResponse.length > 0) {
                    String result = new String(bytesResponse);
                    Map<String, String> map = XmlUtils.parse(result);
                    if (map != null && !map.isEmpty()) {
                        String status = map.get("status");
                        String message = map.get("message");
                        // Only status "0" yields an order. money is parsed from totalFee, so a
                        // non-numeric totalFee throws NumberFormatException, which the catch below
                        // turns into null.
                        if (TextUtils.equals(status, "0")) {
                            PayOrder order = new PayOrder();
                            order.money = Double.parseDouble(totalFee);
                            order.tokenId = map.get("token_id");
                            order.outTradeNo = outTradeNo;
                            order.tradeType = tradeType;

                            return order;
                        } else {
                            // 创建交易订单失败
                        }
                    } else {
                        // 创建交易订单失败
                    }
                }
            } else {
                // 请求失败
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every failure path, whether an HTTP error, an empty body, a non-zero status or an
        // exception, ends here, so callers must check for null.
        return null;
    }

    private String buildRequestXml(String mchId, String mchCreateIp, String outTradeNo,
            String totalFee, String body, String key, String notifyUrl)
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put("body", body);
        data.put("service", "unified.trade.pay");
        data.put("version", "1.0");
        data.put("mch_id", mchId);
        data.put("notify_url", notifyUrl);
        data.put("nonce_str", generateNonce());
        data.put("out_trade_no", outTradeNo);
        // A null or empty caller IP falls back to the device's own IPv4 address.
        data.put("mch_create_ip", TextUtils.isEmpty(mchCreateIp) ? localIpAddress() : mchCreateIp);
        data.put("total_fee", totalFee);
        data.put("limit_credit_pay", String.valueOf(0));
        // sign(key, data) is evaluated before the put, so the signature covers the ten other
        // fields but not the sign entry itself.
        data.put("sign", sign(key, data));

        return XmlUtils.toXml(data);
    }

    private String generateNonce() {
        // The nonce is the MD5 of a random number from 0 to 9999, so there are at most 10000
        // distinct values.
        return MD5.getMessageDigest(String.valueOf(new Random().nextInt(10000)).getBytes());
    }

    private String localIpAddress() {
        String hostIp = "";
        try {
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                if (ni.getDisplayName().startsWith("eth") || ni.getDisplayName().startsWith("wlan")
                        || ni.getDisplayName().startsWith("ccmni") || ni.getDisplayName().contains("rmnet")) {
                    Enumeration addrs = ni.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        ia = (InetAddress) addrs.nextElement();
                        if (ia != null && !ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                            hostIp = ia.getHostAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(hostIp)) {
            hostIp = "127.0.0.1";
        }

        return hostIp;
    }

    private String sign(String key, final Map<String, String> params) {
        // This is only an initial capacity. With the ten fields passed from buildRequestXml it is
        // (10 + 1) * 10 = 110, and the builder grows past it as needed.
        final int bufferSize = (params.size() + 1) * 10;
        StringBuilder sb = new StringBuilder(bufferSize);
        SignUtils.buildPayParams(sb, params, false);
        // The key goes after the encoded parameters, and the upper-cased MD5 of the whole string
        // becomes the sign value.
        sb.append("&key=").append(key);
        String signStr = sb.toString();
        try {
            return MD5.md5s(signStr).toUpperCase();
        } catch (Exception e) {
            return MD5.md5s(signStr).toUpperCase();
        }
    }

    static void ensureBackground() {
        if (isMainThread()) {
            throw new IllegalStateException("Method call should not happen from the main thread.");
        }
    }

    static void ensureMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Method call should happen from the main thread.");
        }
    }

    /**
     * Both thread guards above rely on this comparison of the main looper's thread with the
     * current thread.
     */
    static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
