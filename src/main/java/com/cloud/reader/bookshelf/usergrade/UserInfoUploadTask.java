/*
 * Uploads a changed nickname, gender or avatar for the current user on a background thread and
 * reports the outcome on the thread that built the task. doInBackground runs prepareParams, which
 * first copies the new values into the caller's Intent as extras. submitRequest then fetches an
 * XML reply synchronously and posts it to the handler. The handler hides the waiting dialog, then
 * either handleResponse reads the result code or a failure toast is shown. The isNameEdit flag
 * picks which failure toast and which success callback are used.
 */
package com.cloud.reader.bookshelf.usergrade;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.cloud.logging.Logger;
import com.cloud.logging.UrlEncoder;
import com.cloud.logging.XmlUtils2;
import com.cloud.logging.StringUtils;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.http.RemoteXmlLoader;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.DeviceIdUtils;
import com.cloud.reader.zone.account.EditAccountActivity;
import com.cloud.reader.zone.account.EditNameActivity;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 个人信息上传
 */
public class UserInfoUploadTask extends AsyncTask<Object, Object, Object> {

    /** 名字 */
    private String nickname = null;
    /** 性别 */
    private int gender = -1;

    /**
     * The caller's Intent; prepareParams adds the new name, image bytes and gender to this same
     * object as extras.
     */
    private Intent intent;

    private Activity activity;
    /** 待上传的头像 */
    private Bitmap avatar;

    /**
     * True when the upload comes from a name edit; it selects the name failure toast and the
     * uploadSuccess(true) path on success.
     */
    private boolean isNameEdit = false;

    /**
     * Slash-separated paths read from the reply root with XmlUtils2.findText; a code of "0" means
     * success, and any other code shows the text found at errorPath.
     */
    private final String resultCodePath = "resultState/code";
    private final String errorPath = "resultState/errorList/error";

    /**
     * Request values handed to RemoteXmlLoader.getDocument. The map is rebuilt on each
     * prepareParams call and holds only the "img" bytes when an avatar is given; otherwise it is
     * empty.
     */
    private HashMap<Object, Object> params;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the task, and the UI work below runs there even though the reply is posted from
     * the background thread. A null or non-Document obj counts as a failure.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (activity != null && activity instanceof BaseActivity) {

                ((BaseActivity) activity).hideWaiting();
            }

            if (msg.obj != null && msg.obj instanceof Document) {

                handleResponse((Document) msg.obj);
            } else {

                if(isNameEdit) {

                    ToastUtil.showResShort(R.string.usergrade_edit_fail);

                } else {

                    ToastUtil.showResShort(R.string.user_avater_edit_fail);
                }
            }
        }
    };

    /**
     * 构建查询任务实例
     */
    public UserInfoUploadTask(Activity activity, Intent result, Bitmap avatar) {

        this.intent = result;
        this.avatar = avatar;
        this.activity = activity;
    }

    /**
     * Pass null for nk and -1 for sexy to leave that field out of both the Intent extras and the
     * request URL.
     */
    public UserInfoUploadTask(Activity activity, Intent result, Bitmap avatar, String nk, int sexy, boolean isNameEdit) {

        this.intent = result;
        this.avatar = avatar;
        this.nickname = nk;
        this.gender = sexy;
        this.activity = activity;
        this.isNameEdit = isNameEdit;
    }

    /**
     * The whole upload, including the network call and the posting of the result, happens inside
     * prepareParams; the returned value is always null.
     */
    @Override
    protected Object doInBackground(Object... args) {
        // 生成参数对象
        return prepareParams(this.nickname, this.avatar, this.gender);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        if (activity != null && activity instanceof BaseActivity) {

            ((BaseActivity) activity).showWaiting(0);
        }
    }

    /**
     * URL-encodes the nickname as UTF-8; if encoding throws, the raw nickname is returned so the
     * request is still sent.
     */
    private String encodeName(String nickname) {

        String tmp = nickname;

        try {

            tmp = UrlEncoder.encode(tmp, "utf-8");
        } catch (Exception e) {

            Logger.error(e);
        }

        return tmp;
    }

    private Object prepareParams(String nickname, Bitmap avatar, int gender) {
        params = new HashMap<Object, Object>();

        Bundle bundle = new Bundle();
        if (nickname != null) {

            bundle.putString("name", nickname);
        }

        if (avatar != null) {

            // The avatar is compressed to JPEG at quality 100, and the same bytes are written to a
            // file on external storage, put in the Intent extras and put in the request params.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] datas = baos.toByteArray();

            File file = new File(Environment.getExternalStorageDirectory(), "aa.dat");
            FileOutputStream fos = null;
            // A failed file write is only logged; the bytes are still added to the extras and the
            // params.
            try {

                fos = new FileOutputStream(file);
                fos.write(datas);
                fos.flush();
            } catch (Exception e) {

                Logger.error(e);
            } finally {

                if (fos != null) {

                    try {

                        fos.close();
                    } catch (Exception e) {

                        Logger.error(e);
                    }
                }
            }

            bundle.putByteArray("img", datas);

            params.put("img", datas);
        }

        if (gender != -1) {

            bundle.putInt("gender", gender);
        }

        // Extras are added before the request is made, so the Intent holds the new values whether
        // or not the upload succeeds.
        intent.putExtras(bundle);

        // A blocking network call on the background thread; its reply is posted to the handler
        // before prepareParams returns.
        submitRequest();

        return null;
    }

    /**
     * 提交查询请求
     */
    private void submitRequest() {

        // 创建任务实例
        RemoteXmlLoader loader = new RemoteXmlLoader();

        // 设置地址
        loader.setUrl(buildRequestUrl(1, nickname, gender));

        // 发送请求，获取xml文档
        Document document = loader.getDocument(params);

        // The document is posted even when it is null; the handler treats null as a failure.
        handler.sendMessage(handler.obtainMessage(0, document));
    }

    /**
     * 构建访问的地址
     */
    private String buildRequestUrl(int filecount, String nickname, int gender) {

        String deviceId = DeviceIdUtils.getDeviceId();
        long timestamp = System.currentTimeMillis();// 时间戳
        String sessionId = AppUtils.getDefaultSessionId();

        // The signature is the MD5 of the device id, the millisecond timestamp, the literal "1",
        // the session id and a fixed suffix, joined in that order. For example, ids A and S at ts
        // 1000 give md5("A10001S" + suffix). The same timestamp and ids are also sent as ts,
        // mobilekey and sessionid.
        String key = deviceId + timestamp + "1" + sessionId + "YOUR_SIGN_SALT";
        String sign = StringUtils.md5(key);

        StringBuffer requestUrl = new StringBuffer();// 函数地址
        requestUrl.append("https://api.reader.example/Service/ShakeShareService.aspx?qt=3001");
        requestUrl.append("&mobilekey=" + deviceId);
        requestUrl.append("&ts=" + timestamp);
        requestUrl.append("&filecount=" + filecount);
        requestUrl.append("&sessionid=" + sessionId);
        requestUrl.append("&sign=" + sign);
        // Optional fields are appended only when set: nkname when nickname is non-null, and sexy
        // when gender is not -1.
        if (nickname != null) {

            requestUrl.append("&nkname=" + encodeName(nickname));
        }

        if (gender != -1) {

            requestUrl.append("&sexy=" + gender);
        }

        return UrlUtils.withCommonParams(requestUrl.toString());
    }

    /**
     * 处理访问任务的结果
     */
    private void handleResponse(Document document) {

        Element root = document.getDocumentElement();
        // A document without a root element is ignored with no toast; the handler has already
        // hidden the waiting dialog.
        if (root != null) {

            String code = XmlUtils2.findText(root, resultCodePath);
            // On success, ACTION_CHANGE_USER_MESSAGE is broadcast. A name edit then calls
            // uploadSuccess(true) on EditAccountActivity or EditNameActivity. An avatar edit shows
            // a toast and calls uploadSuccess(false), but only on EditAccountActivity.
            if (code.equals("0")) {

                // 发送广播，告知更新用户信息
                EventBus.sendEvent(activity, "ACTION_CHANGE_USER_MESSAGE", null, true);
                if(isNameEdit) {

                    if(activity != null && activity instanceof EditAccountActivity) {

                        ((EditAccountActivity) activity).uploadSuccess(true);

                    } else if(activity != null && activity instanceof EditNameActivity) {

                        ((EditNameActivity) activity).uploadSuccess(true);
                    }

                } else {

                    ToastUtil.showResShort(R.string.user_avater_edit_success);

                    if(activity != null && activity instanceof EditAccountActivity) {

                        ((EditAccountActivity) activity).uploadSuccess(false);
                    }
                }

            } else {
                // 获取错误信息
                String errorText = XmlUtils2.findText(root, errorPath);

                ToastUtil.showShort(errorText);
            }
        }
    }

}
