/*
 * Builds OkHttp requests with a chosen cache policy and enqueues them asynchronously, handing the
 * executor, converter and callback to ByteArrayCallback or StringCallback. post and get both send
 * the builder's default GET and differ only in cache control: post forces the cache and get forces
 * the network. postString accepts any policy, including none, and takes a String converter.
 */
package com.obnoren.protocol.image;

import android.support.annotation.NonNull;

import com.obnoren.protocol.response.ByteArrayCallback;
import com.obnoren.protocol.response.StringCallback;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class HttpRequester extends BaseRequester {
    private final OkHttpClient client;
 
    public HttpRequester(@NonNull OkHttpClient client) {
    	super(client);
        this.client = client;
    }

    public <T> Call post(String url, CacheKeyCreator call, Object tag, MainThreadExecutor success, Converter<T, byte[]> converter, ResponseCallback<T> error) {
        return execute(url, call, tag, CacheControl.FORCE_CACHE, success, converter, error);
    }

    public <T> Call get(String url, CacheKeyCreator call, Object tag, MainThreadExecutor success, Converter<T, byte[]> converter, ResponseCallback<T> error) {
        return execute(url, call, tag, CacheControl.FORCE_NETWORK, success, converter, error);
    }

    private <T> Call execute(String url, CacheKeyCreator call, Object tag, CacheControl control, MainThreadExecutor success, Converter<T, byte[]> converter, ResponseCallback<T> error) {
        // Stays false when control is null. Otherwise it takes control.onlyIfCached(), and it is passed on to
        // the response callback.
        boolean isNoCache = false;

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (control != null) {
            builder.cacheControl(control);
            isNoCache = control.onlyIfCached();
        }
        // call.apply runs after the URL and cache policy are set and before the tag and build, so
        // it can still alter the request.
        call.apply(url, builder);
        builder.tag(tag);
        // Returns the enqueued Call, which the caller can cancel.
        Call request = this.client.newCall(builder.build());
        request.enqueue(new ByteArrayCallback(url, tag, isNoCache, success, converter, error));
        return request;
    }

    /**
     * Follows the same steps as execute, but with a caller-chosen control that may be null, in
     * which case isNoCache stays false.
     */
    public <T> Call postString(String url, CacheKeyCreator call, Object tag, CacheControl control, MainThreadExecutor success, Converter<T, String> converter, ResponseCallback<T> error) {
        boolean isNoCache = false;

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (control != null) {
            builder.cacheControl(control);
            isNoCache = control.onlyIfCached();
        }
        call.apply(url, builder);
        builder.tag(tag);
        Call request = this.client.newCall(builder.build());
        request.enqueue(new StringCallback(url, tag, isNoCache, success, converter, error));
        return request;
    }
}
