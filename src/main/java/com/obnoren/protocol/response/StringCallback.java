package com.obnoren.protocol.response;

import android.support.annotation.NonNull;

import com.obnoren.protocol.image.Converter;
import com.obnoren.protocol.image.MainThreadExecutor;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.image.ResponseCallback2;

import java.io.IOException;
import java.util.Date;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**<p>获取字符串时的回调
 */
public class StringCallback<T> extends ResponseCallback2<T, String> {

    public StringCallback(@NonNull String url, Object tag, boolean doNotCache, @NonNull MainThreadExecutor threadExecutor, @NonNull Converter<T, String> converter, ResponseCallback<T> callback) {
        super(url, tag, doNotCache, threadExecutor, converter, callback);
    }

    /**
     * A missing response or body ends in onMessageError. When isSuccessful() is false, the call goes to
     * onHttpError with code() and message() instead.
     */
    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        if (response != null) {
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    Date date = this.parseDate(response);
                    // The value of body.string() goes to parse. A null date from parseDate is replaced
                    // by the current time before onSuccess.
                    T data = this.parse(body.string());
                    boolean cacheValid = this.isCacheValid(response);
                    this.onSuccess(date == null ? new Date() : date, data, cacheValid);
                } else {
                    this.onMessageError("ResponseBody is null!");
                }
            } else {
                this.onHttpError(response.code(), response.message());
                response.close();
            }
        } else {
            this.onMessageError("Response is null!");
        }
    }

}
