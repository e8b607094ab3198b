/*
 * Shares a ShareContent to WeChat through the SDK's IWXAPI. Content with a URL goes out as a
 * webpage message with a size-capped thumbnail, and anything else as plain text; in both cases
 * title and description are cut to byte limits. After each send, a broadcast receiver waits for a
 * result broadcast, maps it to the listener's onSuccess or onError, and then unregisters itself.
 * The receiverRegistered flag keeps registration and unregistration paired across repeated shares,
 * results and cancel.
 */
package com.obnoren.sns.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.obnoren.sns.ShareContent;
import com.obnoren.sns.SnsShare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WechatShare extends SnsShare {

    private Context context;
    private IWXAPI api;
    private ShareListener callback;

    /**
     * True while shareReceiver is registered; compareAndSet makes register and unregister each
     * happen at most once per cycle.
     */
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.obnoren.sns.wechat.ACTION_WECHAT_SHARE")) {
                // share result code, defaults to 4 (failure) when missing
                int code = intent.getIntExtra("sns_share_code", 4);
                // 0 reports success, and 3 and 4 report failure; any other code reaches neither
                // callback but still unregisters the receiver.
                switch (code) {
                    case 0:
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        break;
                    case 3:
                    case 4:
                        if (callback != null) {
                            callback.onError();
                        }
                        break;
                }
                unregisterShareReceiver();
            }
        }
    };

    public WechatShare(Context context, String appId) {
        this.context = context;
        api = WechatSdkHelper.createWxApi(context, appId);
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void setListener(ShareListener listener) {
        this.callback = listener;
    }

    @Override
    public void cancel() {
        unregisterShareReceiver();
    }

    @Override
    public void share(int type, ShareContent data) {

        if (data.hasUrl()) {
            WXWebpageObject object = new WXWebpageObject();
            object.webpageUrl = data.getUrl();
            WXMediaMessage message = new WXMediaMessage(object);
            message.title = truncateUtf8(data.getTitle(), 512);
            message.description = truncateUtf8(data.getContent(), 1024);
            Bitmap bitmap = data.getBitmap();
            // Compressing a recycled bitmap throws, so the thumbnail is left out in that case.
            if (bitmap != null && !bitmap.isRecycled()) {
                message.thumbData = compressBitmap(bitmap, 32768);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("webpage");
            req.message = message;
            req.scene = toWxScene(type);
            api.sendReq(req);

        } else {
            WXTextObject object = new WXTextObject();
            object.text = data.getContent();
            WXMediaMessage message = new WXMediaMessage();
            message.title = truncateUtf8(data.getTitle(), 512);
            message.description = truncateUtf8(data.getContent(), 1024);
            message.mediaObject = object;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("text");
            req.message = message;
            req.scene = toWxScene(type);
            api.sendReq(req);
        }

        // Registered after sendReq and only when not already registered, so a second share before
        // a result reuses the one receiver.
        if (receiverRegistered.compareAndSet(false, true)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnoren.sns.wechat.ACTION_WECHAT_SHARE");
            context.registerReceiver(shareReceiver, filter);
        }
    }

    /**
     * Encodes at quality 100, as JPEG for RGB_565 bitmaps (no alpha) and PNG otherwise. If the
     * bytes exceed maxSize, both sides are divided by the square root of the overshoot ratio, so
     * the pixel area shrinks by that ratio. E.g. 65536 bytes against 32768 gives p = 2, turning
     * 200x100 into about 141x71. The rescaled image is encoded once and returned without a second
     * size check.
     */
    private byte[] compressBitmap(Bitmap image, int maxSize) {
        byte[] bytes = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = image.getConfig() == Bitmap.Config.RGB_565 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        image.compress(format, 100, out);
        if (out.toByteArray().length > maxSize) {
            double p = out.toByteArray().length * 1.0 / maxSize;
            int width = image.getWidth();
            int height = image.getHeight();
            double newWidth = width / Math.sqrt(p);
            double newHeight = height / Math.sqrt(p);

            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            out = new ByteArrayOutputStream();
            bitmap.compress(format, 100, out);
            bytes = out.toByteArray();
        } else {
            bytes = out.toByteArray();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * When the UTF-8 length exceeds max, finds the first prefix whose bytes plus the three-byte
     * ellipsis pass max, then keeps one character less plus the ellipsis. E.g. 12 ASCII chars with
     * max 10: i = 8 gives 8 + 3 > 10, so 7 chars plus the ellipsis make exactly 10 bytes. A null
     * content throws inside the try and is returned unchanged.
     */
    private String truncateUtf8(String content, int max) {
        try {
            if (content.getBytes("UTF-8").length > max) {
                for (int i = 1; i < content.length(); i++) {
                    String sub = content.substring(0, i);
                    if (sub.getBytes("UTF-8").length + "…".getBytes("UTF-8").length > max) {
                        content = content.substring(0, i - 1) + "…";
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return content;
    }

    /**
     * Maps type 2 to scene 1 (timeline) and every other value to scene 0 (session), since the
     * default label falls into case 1.
     */
    private int toWxScene(int type) {
        int scene = 0;
        switch (type) {
            default:
            case 1:
                // session
                scene = 0;
                break;
            case 2:
                // timeline
                scene = 1;
                break;
        }

        return scene;
    }

    /**
     * Puts the type in front of the current time in milliseconds, e.g. "text" plus the millis; an
     * empty or null type yields the millis alone.
     */
    private String buildTransactionId(String type) {
        return TextUtils.isEmpty(type) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Android throws when unregistering a receiver that is not registered, so the flag check lets
     * cancel and onReceive both call this without error.
     */
    private void unregisterShareReceiver() {
        if (receiverRegistered.compareAndSet(true, false)) {
            context.unregisterReceiver(shareReceiver);
        }
    }
}
