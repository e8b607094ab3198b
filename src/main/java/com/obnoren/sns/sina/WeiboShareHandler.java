/*
 * Shares a ShareContent to Weibo or to Weiyou through the Weibo share SDK and reports the outcome
 * to a ShareListener. share() sends the request, then registers a broadcast receiver on the
 * activity. Results come back either as the app-local broadcast sent by WeiboResponseActivity or
 * as an extend_third_share_result broadcast. The receiver maps each result to onSuccess or onError
 * and unregisters itself, and cancel() also unregisters. The registered flag keeps
 * registerReceiver and unregisterReceiver paired.
 */
package com.obnoren.sns.sina;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;
import com.obnoren.sns.ShareContent;
import com.obnoren.sns.SnsShare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WeiboShareHandler extends SnsShare {

    private Activity activity;
    private IWeiboShareAPI shareApi;

    /**
     * Set on register and cleared on unregister with compare-and-set, so a second share or cancel
     * does not repeat the call.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * May be null; every callback checks it before use.
     */
    private ShareListener listener;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.obnoren.sns.sina.ACTION_SINA_SHARE")) {
                // A missing extra defaults to 2, which is reported as an error. Code 1 (cancel)
                // and any other value reach no listener method, but the receiver still
                // unregisters.
                int code = intent.getIntExtra("sns_share_code", 2);
                switch (code) {
                    case 0:
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onError();
                        }
                        break;
                }
                // Unregistering after any result on this action means one share gets at most one
                // callback.
                WeiboShareHandler.this.unregister();
            } else if (TextUtils.equals(action, "extend_third_share_result")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // resultCode 0 reports success whatever actionCode holds, and 1 reports an
                    // error. Any other value, including the -1 default, reports nothing.
                    // Unregistration happens even when the extras bundle is missing.
                    int resultCode = bundle.getInt("resultCode", -1);
                    switch (resultCode) {
                        case 0:
                            int actionCode = bundle.getInt("actionCode", -1);
                            switch (actionCode) {
                                default: {
                                    if (listener != null) listener.onSuccess();
                                    break;
                                }
                            }
                            break;
                        case 1: {
                            if (listener != null) {
                                listener.onError();
                            }
                            break;
                        }
                    }
                }
                WeiboShareHandler.this.unregister();
            }
        }
    };

    public WeiboShareHandler(Activity activity, String appKey) {
        this.activity = activity;
        // The share API is created and registered once per handler and reused for every share.
        shareApi = WeiboSdkHelper.createShareApi(activity, appKey);
    }

    @Override
    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void share(int type, ShareContent content) {
        // type 2 posts to Weibo, any other type goes to Weiyou
        if (type == 2) {
            shareToWeibo(content);
        } else {
            shareToWeiyou(content);
        }
        // Registration comes after the request is sent. compareAndSet means a second share while
        // still registered reuses the existing receiver and does not register it again.
        if (registered.compareAndSet(false, true)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnoren.sns.sina.ACTION_SINA_SHARE");
            filter.addAction("extend_third_share_result");
            activity.registerReceiver(receiver, filter);
        }
    }

    private void shareToWeiyou(ShareContent content) {
        // With a URL, the bundle also carries the link and a thumbnail compressed toward 32 KB.
        // Without one, only the title, description and app name are sent.
        if (content.hasUrl()) {
            Bundle bundle = new Bundle();
            bundle.putString("shareTitle", content.getTitle());
            bundle.putString("shareDesc", content.getContent());
            bundle.putString("shareUrl", content.getUrl());
            bundle.putString("shareAppName", content.getAppName());
            bundle.putByteArray("shareImage",
                    compressImage(content.getBitmap(), 32 * 1024));
            shareApi.shareMessageToWeiyou(activity, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("shareTitle", content.getTitle());
            bundle.putString("shareDesc", content.getContent());
            bundle.putString("shareAppName", content.getAppName());
            shareApi.shareMessageToWeiyou(activity, bundle);
        }
    }

    private void shareToWeibo(ShareContent content) {
        if (content.hasUrl()) {
            WebpageObject webpageObject = new WebpageObject();
            // A fresh GUID identifies each webpage object.
            webpageObject.identify = Utility.generateGUID();
            webpageObject.title = content.getTitle();
            webpageObject.description = content.getContent();
            webpageObject.thumbData = compressImage(content.getBitmap(), 32 * 1024);
            webpageObject.actionUrl = content.getUrl();
            // The content text doubles as the default post text.
            webpageObject.defaultText = content.getContent();
            WeiboMessage weiboMessage = new WeiboMessage();
            weiboMessage.mediaObject = webpageObject;
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            // The transaction id is "webpage" followed by the current millisecond clock value.
            request.transaction = buildTransaction("webpage");
            request.message = weiboMessage;
            shareApi.sendRequest(activity, request);
        } else {
            TextObject textObject = new TextObject();
            textObject.title = content.getTitle();
            textObject.description = content.getContent();
            // Without a URL a plain text object is posted, and the content fills both description
            // and text.
            textObject.text = content.getContent();
            WeiboMessage weiboMessage = new WeiboMessage();
            weiboMessage.mediaObject = textObject;
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = buildTransaction("text");
            request.message = weiboMessage;
            shareApi.sendRequest(activity, request);
        }
    }

    /**
     * Encodes the bitmap at quality 100, as JPEG for RGB_565 and PNG otherwise. If the result is
     * over limit bytes, it scales both sides by 1/sqrt(size ratio) and encodes once more. The
     * second result is returned as is, with no further size check. Example: 128 KB against a 32 KB
     * limit gives factor 4, so a 400x300 bitmap becomes 200x150.
     */
    private byte[] compressImage(Bitmap bitmap, int limit) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(bitmap.getConfig() == Bitmap.Config.RGB_565
                ? Bitmap.CompressFormat.JPEG
                : Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes;
        if (baos.toByteArray().length > limit) {
            // Dividing by 1.0 forces floating-point division, so the ratio keeps its fraction.
            double factor = baos.toByteArray().length / 1.0 / limit;

            int oWidth = bitmap.getWidth();
            int oHeight = bitmap.getHeight();

            // Pixel count scales with the square of the side length, so dividing each side by
            // sqrt(factor) cuts the pixel count by factor.
            double cWidth = oWidth / Math.sqrt(factor);
            double cHeight = oHeight / Math.sqrt(factor);

            Matrix matrix = new Matrix();
            matrix.postScale((float) cWidth / oWidth, (float) cHeight / oHeight);

            Bitmap scaleBitmap = Bitmap.createBitmap(bitmap, 0, 0, oWidth, oHeight, matrix, true);
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            baos = new ByteArrayOutputStream();
            // The format is chosen from the original bitmap's config, matching the first encode.
            scaleBitmap.compress(bitmap.getConfig() == Bitmap.Config.RGB_565
                    ? Bitmap.CompressFormat.JPEG
                    : Bitmap.CompressFormat.PNG, 100, baos);

            bytes = baos.toByteArray();
        } else {
            bytes = baos.toByteArray();
        }
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private String buildTransaction(final String type) {
        // A null or empty type yields the clock value alone.
        return TextUtils.isEmpty(type) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Weibo results arrive by broadcast, not through activity results, so nothing is consumed
        // here.
        return false;
    }

    @Override
    public void cancel() {
        unregister();
    }

    private void unregister() {
        // Only the call that flips the flag from true to false unregisters, so a receiver callback
        // followed by cancel() calls unregisterReceiver once.
        if (registered.compareAndSet(true, false)) {
            activity.unregisterReceiver(receiver);
        }
    }

}
