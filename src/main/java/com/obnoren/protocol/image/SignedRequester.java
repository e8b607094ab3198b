/*
 * Posts multipart bodies through OkHttp and always bypasses the cache. Both methods build the body
 * from the given parts with a fixed boundary string, enqueue the call and return it. request wraps
 * a byte converter in ByteArrayCallback, while requestString wraps a String converter in
 * StringCallback.
 */
package com.obnoren.protocol.image;

import android.support.annotation.NonNull;

import com.obnoren.protocol.response.ByteArrayCallback;
import com.obnoren.protocol.response.StringCallback;

import java.util.List;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class SignedRequester extends BaseRequester {
    private final OkHttpClient client;

    public SignedRequester(@NonNull OkHttpClient client) {
    	super(client);
        this.client = client;
    }

    public <T> Call request(String url, MediaType params, List<MultipartBody.Part> parts, Object tag, MainThreadExecutor success, Converter<T, byte[]> converter, ResponseCallback<T> error) {
    	
    	
        MultipartBody.Builder builder = new MultipartBody.Builder("AxKhTmLbOuNdArY12aX");
        // With params null the builder keeps OkHttp's default multipart/mixed type.
        if (params != null) {
            builder.setType(params);
        }

        // parts must not be null, and an empty list reaches build, which OkHttp rejects because a
        // multipart body needs at least one part.
        for (MultipartBody.Part part : parts) {
            builder.addPart(part);
        }

        // Always uses CacheControl.FORCE_NETWORK and passes false as the no-cache flag to the callback.
        Request request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).post(builder.build()).tag(tag).build();
        Call call = this.client.newCall(request);
        call.enqueue(new ByteArrayCallback(url, tag, false, success, converter, error));
        return call;
    }

    public <T> Call requestString(String url, MediaType params, List<MultipartBody.Part> parts, Object tag, MainThreadExecutor success, Converter<T, String> converter, ResponseCallback<T> error) {
        MultipartBody.Builder builder = new MultipartBody.Builder("AxKhTmLbOuNdArY12aX");
        if (params != null) {
            builder.setType(params);
        }

        for (MultipartBody.Part part : parts) {
            builder.addPart(part);
        }

        Request request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).post(builder.build()).tag(tag).build();
        Call call = this.client.newCall(request);
        call.enqueue(new StringCallback(url, tag, false, success, converter, error));
        return call;
    }
}
