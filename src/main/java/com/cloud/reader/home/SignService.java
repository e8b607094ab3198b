/*
 * Sends the sign-in request for the current account and reports the outcome through a
 * SignCallback. A network error, or a response that is null or not RESULT_SUCCSSED, shows an error
 * toast and calls onFailure. A successful response records the sign time and shows the server's
 * message or a default toast. It then broadcasts ACTION_CHANGE_USER_MESSAGE and calls onSuccess.
 * One shared instance is reached through getInstance.
 */
package com.cloud.reader.home;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.reader.app.AppAccount;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.SignTimeUtil;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;

import java.util.Date;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class SignService {

    private SignService() {
    }

    /**
     * The callback may be null; every outcome path checks it before calling.
     */
    public void requestSign(final Context context, final SignCallback callback) {
        ProtocolParser parser = new ProtocolParser(NdActionData.class);
        HttpProtocol.getInstance().postMultipart(UrlUtils.withCommonParams("https://api.reader.example//Service/Api.ashx?act=7001&acttype=18"), AppAccount.getCurrent(), parser,
                new ResponseCallback<NdActionData>() {

                    @Override
                    public void onError(String url, Object tag, Exception e) {
                        ToastUtil.showResShort(R.string.comment_sign_network_error);
                        if (callback != null) {
                            // No response was parsed, so onFailure receives null.
                            callback.onFailure(null);
                        }
                    }

                    @Override
                    public void onSuccess(String url, Object tag, Date date, NdActionData data, boolean expired) {
                        if (data == null || data.resultState != ProtocolStatus.RESULT_SUCCSSED) {
                            ToastUtil.showResShort(R.string.comment_sign_network_error);
                            if (callback != null) {
                                // data may be null here if the body could not be parsed.
                                callback.onFailure(data);
                            }
                        } else {
                            // Saved before the callbacks run, so code reacting to onSuccess
                            // already sees the new sign time.
                            SignTimeUtil.saveLastSignTime(System.currentTimeMillis());
                            if (!TextUtils.isEmpty(data.message)) {
                                ToastUtil.showShort(data.message);
                            } else {
                                ToastUtil.showResShort(R.string.comment_sign_success);
                            }
                            // 通知用户信息变更
                            EventBus.sendEvent(context, "ACTION_CHANGE_USER_MESSAGE", null, true);

                            if (callback != null) {
                                callback.onSuccess(data);
                            }
                        }
                    }
                });

    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final SignService instance = new SignService();
    }

    public static SignService getInstance() {
        return InstanceHolder.instance;
    }

    public interface SignCallback {
        public void onSuccess(NdActionData data);

        /**
         * data is null after a network error, and otherwise may be null or the failed response.
         */
        public void onFailure(NdActionData data);
    }
}
