/*
 * Lets script in a WebView start payments through @JavascriptInterface methods. Each pay method
 * parses a JSON string from the page, passes its fields to one of four payment helpers, and on the
 * result calls postUrl. postUrl loads the matching return URL in the WebView on the UI thread and
 * clears history only on success. Alipay returns its status inside the bridge call, WeChat and
 * Google report through callbacks, and the WFT path builds its order on an AsyncTask background
 * thread before paying. The WFT and Google flows show the activity's wait indicator and hide it
 * afterwards.
 */
package com.cloud.reader.zone.js;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.toutiao.reader.R;
import com.obnoren.pay.alipay.AlipayClient;
import com.obnoren.pay.googlepay.PaymentManager;
import com.obnoren.e.h5pay.H5PayHandler;
import com.obnoren.e.wxpay.PayHandler;
import com.obnoren.sns.SnsDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付接口提供类
 */
public class PayAccessor implements JSAccessor {
    /**
     * js调用本地方法 的名称
     */
    public static final String JS_NAME = "YunYueWenXue";


    /**
     * Keys of the JSON that payByAlipay reads.
     */
    private static final String KEY_ALIPAY_ORDERINFO = "order_info";
    private static final String KEY_ALIPAY_RSA_PRIVATE = "rsa_private";

    /**
     * Keys of the JSON that payByWechat reads; each value is passed unchanged to the WeChat
     * helper.
     */
    private static final String KEY_WECHAT_APPID = "appId";
    private static final String KEY_WECHAT_PARTNERID = "partnerId";
    private static final String KEY_WECHAT_EXTDATA = "extData";
    private static final String KEY_WECHAT_NONCESTR = "nonceStr";
    private static final String KEY_WECHAT_PACKAGEVALUE = "packageValue";
    private static final String KEY_WECHAT_PREPAYID = "prepayId";
    private static final String KEY_WECHAT_TIMESTAMP = "timeStamp";
    private static final String KEY_WECHAT_SIGN = "sign";

    /**
     * Keys of the order JSON for the WFT flow. The fee key has the same text as the Google fee
     * key.
     */
    private static final String KEY_WFT_MCHID = "mchID";
    private static final String KEY_WFT_MCHIP = "mchIP";
    private static final String KEY_WFT_PAYORDERNO = "payOrderNo";
    private static final String KEY_WFT_FEE = "fee";
    private static final String KEY_WFT_BODY = "body";
    private static final String KEY_WFT_NOTIFYURL = "notifyUrl";
    private static final String KEY_WFT_SIGNKEY = "signKey";

    private static final String KEY_GOOGLE_IAB_PRODUCT_ID = "product_id";
    private static final String KEY_GOOGLE_IAB_FEE = "fee";
    private static final String KEY_GOOGLE_IAB_ORDERNUMBER = "orderNumber";
    private static final String KEY_GOOGLE_IAB_BASE64_ENCODED_PUBLIC_KEY = "base64_encoded_public_key";

    /**
     * The Google flow reads its return URLs under these keys instead of the return_* keys.
     */
    private static final String KEY_GOOGLE_RETURN_SUC_URL = "successUrl";
    private static final String KEY_GOOGLE_RETURN_FAIL_URL = "failUrl";
    private static final String KEY_GOOGLE_RETURN_WAIT_URL = "waitUrl";

    /**
     * Return-URL keys shared by the Alipay, WeChat and WFT flows.
     */
    private static final String KEY_RETURN_SUC_URL = "return_suc_url";
    private static final String KEY_RETURN_FAIL_URL = "return_fail_url";
    private static final String KEY_RETURN_WAIT_URL = "return_wait_url";

    /**
     * postUrl loads return URLs into this WebView; the activity supplies the UI thread and the
     * wait indicator.
     */
    private WebView mWebView;
    private ShowInfoBrowserActivity mBrowserActivity;

    /**
     * The constructor creates the Alipay client itself, while the other helpers are injected.
     * Every use of a helper checks it for null first.
     */
    private AlipayClient mAlipayHelper;
    private PayHandler mWeChatPayHelper;
    private H5PayHandler mWftpayHelper;

    private PaymentManager mGoogleIabHelper;


    public PayAccessor(ShowInfoBrowserActivity browserActivity, WebView webView, PayHandler wechatPayHelper, H5PayHandler wftPayHelper,
                       PaymentManager mGoogleIabHelper) {
        mBrowserActivity = browserActivity;
        mWebView = webView;
        mAlipayHelper = AlipayClient.create();
        this.mWeChatPayHelper = wechatPayHelper;
        this.mWftpayHelper = wftPayHelper;
        this.mGoogleIabHelper = mGoogleIabHelper;
    }

    /**
     * Shows the page-supplied text as a short toast.
     */
    @JavascriptInterface
    public void scToast(String text) {
        ToastUtil.showShort(text);
    }


    /**
     * Returns false when the Alipay client is null or reports that it is unavailable on this
     * activity.
     */
    @JavascriptInterface
    public boolean checkAlipayAccountIfExist() {
        return (null != mAlipayHelper && mAlipayHelper.isAvailable(mBrowserActivity));
    }


    /**
     * Returns without navigating when the JSON is empty or lacks order_info or rsa_private. The
     * pay call's status is used directly, so the payment finishes within this bridge call.
     */
    @JavascriptInterface
    public void payByAlipay(String json) {

        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject jsonobj = new JSONObject(json);

            String orderinfo = jsonobj.isNull(KEY_ALIPAY_ORDERINFO) ? null : jsonobj.getString(KEY_ALIPAY_ORDERINFO);
            String rsaprivate = jsonobj.isNull(KEY_ALIPAY_RSA_PRIVATE) ? null : jsonobj.getString(KEY_ALIPAY_RSA_PRIVATE);
            String return_sucurl = jsonobj.isNull(KEY_RETURN_SUC_URL) ? null : jsonobj.getString(KEY_RETURN_SUC_URL);
            String return_failurl = jsonobj.isNull(KEY_RETURN_FAIL_URL) ? null : jsonobj.getString(KEY_RETURN_FAIL_URL);
            String return_waiturl = jsonobj.isNull(KEY_RETURN_WAIT_URL) ? null : jsonobj.getString(KEY_RETURN_WAIT_URL);

            if (TextUtils.isEmpty(orderinfo) || TextUtils.isEmpty(rsaprivate)) {
                return;
            }
            // A null client counts as STATUS_FAIL, so the page is still sent to its fail URL.
            AlipayClient.PayStatus ret = (null != mAlipayHelper) ? mAlipayHelper.pay(mBrowserActivity, orderinfo, rsaprivate) : AlipayClient.PayStatus.STATUS_FAIL;

            switch (ret) {
                // Only success clears the WebView history, so Back cannot return into the payment
                // pages afterwards.
                case STATUS_SUCCESS:
                    postUrl(return_sucurl, true);
                    break;
                // STATUS_CHECK means the result is still pending, so the page goes to its wait
                // URL.
                case STATUS_CHECK:
                    postUrl(return_waiturl, false);
                    break;
                case STATUS_FAIL:
                    postUrl(return_failurl, false);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public boolean checkWechatIfExist() {
        return SnsDispatcher.create().isVersionSupported(mBrowserActivity, "YOUR_WECHAT_APP_ID");
    }

    /**
     * There is no empty-input check here, and missing fields reach the helper as null. If the
     * helper is null, nothing happens and the page stays where it is.
     */
    @JavascriptInterface
    public void payByWechat(String json) {
        try {
            JSONObject jsobj = new JSONObject(json);
            String appId = jsobj.isNull(KEY_WECHAT_APPID) ? null : jsobj.getString(KEY_WECHAT_APPID);
            String partnerId = jsobj.isNull(KEY_WECHAT_PARTNERID) ? null : jsobj.getString(KEY_WECHAT_PARTNERID);
            String prepayId = jsobj.isNull(KEY_WECHAT_PREPAYID) ? null : jsobj.getString(KEY_WECHAT_PREPAYID);
            String packageValue = jsobj.isNull(KEY_WECHAT_PACKAGEVALUE) ? null : jsobj.getString(KEY_WECHAT_PACKAGEVALUE);
            String noncestr = jsobj.isNull(KEY_WECHAT_NONCESTR) ? null : jsobj.getString(KEY_WECHAT_NONCESTR);
            String timeStamp = jsobj.isNull(KEY_WECHAT_TIMESTAMP) ? null : jsobj.getString(KEY_WECHAT_TIMESTAMP);
            String sign = jsobj.isNull(KEY_WECHAT_SIGN) ? null : jsobj.getString(KEY_WECHAT_SIGN);
            String extData = jsobj.isNull(KEY_WECHAT_EXTDATA) ? null : jsobj.getString(KEY_WECHAT_EXTDATA);
            String return_suc_url = jsobj.isNull(KEY_RETURN_SUC_URL) ? null : jsobj.getString(KEY_RETURN_SUC_URL);
            String return_fail_url = jsobj.isNull(KEY_RETURN_FAIL_URL) ? null : jsobj.getString(KEY_RETURN_FAIL_URL);
            String return_wait_url = jsobj.isNull(KEY_RETURN_WAIT_URL) ? null : jsobj.getString(KEY_RETURN_WAIT_URL);
            if (null != mWeChatPayHelper) {
                mWeChatPayHelper.pay(appId, partnerId, prepayId, packageValue, noncestr, timeStamp, sign, extData, new PayHandler.PayCallback() {
                    @Override
                    public void onPaySuccess(int errCode, String errStr) {
                        postUrl(return_suc_url, true);
                    }

                    @Override
                    public void onPayError(int errCode) {
                        postUrl(return_fail_url, false);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Order creation runs in doInBackground. showWait is called in onPreExecute and hideWait in
     * onPostExecute, so the wait indicator covers the whole background step.
     */
    @JavascriptInterface
    public void payByWftWechat(final String json) {

        new AsyncTask<String, Object, H5PayHandler.PayRequest>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showWait();
            }

            /**
             * 将JSONObject数据转换为WFT具体数据对象
             */
            protected H5PayHandler.PayRequest buildPayRequest(String... parameters) {
                H5PayHandler.PayRequest result = null;
                if (null != parameters && parameters.length > 0) {
                    String json = parameters[0];
                    try {
                        if (!TextUtils.isEmpty(json)) {
                            JSONObject jsobj = new JSONObject(json);
                            String mchID = jsobj.isNull(KEY_WFT_MCHID) ? null : jsobj.getString(KEY_WFT_MCHID);
                            String mchIP = jsobj.isNull(KEY_WFT_MCHIP) ? null : jsobj.getString(KEY_WFT_MCHIP);
                            String payOrderNo = jsobj.isNull(KEY_WFT_PAYORDERNO) ? null : jsobj.getString(KEY_WFT_PAYORDERNO);
                            String fee = jsobj.isNull(KEY_WFT_FEE) ? null : jsobj.getString(KEY_WFT_FEE);
                            String body = jsobj.isNull(KEY_WFT_BODY) ? null : jsobj.getString(KEY_WFT_BODY);
                            String signkey = jsobj.isNull(KEY_WFT_SIGNKEY) ? null : jsobj.getString(KEY_WFT_SIGNKEY);
                            String notifyUrl = jsobj.isNull(KEY_WFT_NOTIFYURL) ? null : jsobj.getString(KEY_WFT_NOTIFYURL);
                            String successUrl = jsobj.isNull(KEY_RETURN_SUC_URL) ? null : jsobj.getString(KEY_RETURN_SUC_URL);
                            String failUrl = jsobj.isNull(KEY_RETURN_FAIL_URL) ? null : jsobj.getString(KEY_RETURN_FAIL_URL);
                            String waitUrl = jsobj.isNull(KEY_RETURN_WAIT_URL) ? null : jsobj.getString(KEY_RETURN_WAIT_URL);

                            if (null != mWftpayHelper) {
                                // createOrder receives the JSON notifyUrl. The request built below
                                // stores the page's return_wait_url in its own notifyUrl field.
                                H5PayHandler.PayOrder payorder = mWftpayHelper.createOrder(mchID, mchIP, payOrderNo, fee, body, signkey, notifyUrl);
                                if (null != payorder) {
                                    H5PayHandler.PayRequest preqquest = new H5PayHandler.PayRequest();
                                    preqquest.order = payorder;
                                    preqquest.successUrl = successUrl;
                                    preqquest.failUrl = failUrl;
                                    preqquest.notifyUrl = waitUrl;
                                    result = preqquest;
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }


            @Override
            protected H5PayHandler.PayRequest doInBackground(String... params) {
                return buildPayRequest(params);
            }

            @Override
            protected void onPostExecute(H5PayHandler.PayRequest request) {
                super.onPostExecute(request);
                hideWait();
                // The request is built on the background thread, but pay is called here on the UI
                // thread with the activity.
                if (null != request) {
                    if (null != mWftpayHelper) {
                        mWftpayHelper.pay(mBrowserActivity, request);
                    }
                } else {
                    ToastUtil.showResShort(R.string.network_error);
                }
            }
        }.execute(json);
    }


    /**
     * The work is handed to the UI thread through GooglePayTask. Nothing runs if the activity is
     * null.
     */
    @JavascriptInterface
    public void payByGooglepay(final String json) {
        if (null != mBrowserActivity) {
            mBrowserActivity.runOnUiThread(new GooglePayTask(json));
        }

    }


    /**
     * Every payment outcome reaches the WebView through this method. isClearHistory is true only
     * for success results.
     */
    private void postUrl(String url, boolean isClearHistory) {
        if (null != mBrowserActivity) {
            mBrowserActivity.runOnUiThread(new PostUrlTask(url, isClearHistory));
        }

    }

    /**
     * Runnable that carries one URL and the history flag onto the UI thread.
     */
    private class PostUrlTask implements Runnable {
        private String url;
        private boolean clearHistory;

        public PostUrlTask(String url, boolean clearHistory) {
            this.url = url;
            this.clearHistory = clearHistory;
        }

        @Override
        public void run() {
            if (null != mWebView) {
                // History is cleared before loading, so the new page starts a fresh back stack.
                if (clearHistory) {
                    mWebView.clearHistory();
                }
                mWebView.loadUrl(url);
            }
        }
    }


    private void showWait() {
        if (null != mBrowserActivity) {
            mBrowserActivity.showWaiting(1);
        }
    }

    private void hideWait() {
        if (null != mBrowserActivity) {
            mBrowserActivity.hideWaiting();
        }
    }

    /**
     * Runnable that parses the Google payment JSON and starts the purchase on the UI thread.
     */
    private class GooglePayTask implements Runnable {
        private String json;

        public GooglePayTask(String json) {
            this.json = json;
        }

        @Override
        public void run() {

            try {

                // Returns before showWait, so the empty case has no indicator left to hide.
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                showWait();
                JSONObject jsobj = new JSONObject(json);
                String base64_encoded_public_key = jsobj.isNull(KEY_GOOGLE_IAB_BASE64_ENCODED_PUBLIC_KEY) ? null : jsobj.getString(KEY_GOOGLE_IAB_BASE64_ENCODED_PUBLIC_KEY);
                String product_id = jsobj.isNull(KEY_GOOGLE_IAB_PRODUCT_ID) ? null : jsobj.getString(KEY_GOOGLE_IAB_PRODUCT_ID);
                String fee = jsobj.isNull(KEY_GOOGLE_IAB_FEE) ? null : jsobj.getString(KEY_GOOGLE_IAB_FEE);
                String extras = jsobj.isNull(KEY_GOOGLE_IAB_ORDERNUMBER) ? null : jsobj.getString(KEY_GOOGLE_IAB_ORDERNUMBER);
                final String return_suc_url = jsobj.isNull(KEY_GOOGLE_RETURN_SUC_URL) ? null : jsobj.getString(KEY_GOOGLE_RETURN_SUC_URL);
                final String return_fail_url = jsobj.isNull(KEY_GOOGLE_RETURN_FAIL_URL) ? null : jsobj.getString(KEY_GOOGLE_RETURN_FAIL_URL);
                final String return_wait_url = jsobj.isNull(KEY_GOOGLE_RETURN_WAIT_URL) ? null : jsobj.getString(KEY_GOOGLE_RETURN_WAIT_URL);

                if (null != mGoogleIabHelper) {
                    // The orderNumber value is passed as the extras argument. Each callback hides
                    // the wait indicator before navigating.
                    mGoogleIabHelper.startPayment(base64_encoded_public_key, product_id, fee, extras, new PaymentManager.PaymentCallback() {
                        @Override
                        public void onFailure() {
                            hideWait();
                            postUrl(return_fail_url, false);
                        }

                        @Override
                        public void onSuccess() {
                            hideWait();
                            // As in the other flows, only success clears history.
                            postUrl(return_suc_url, true);
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                hideWait();
            }
        }
    }
}
