/*
 * Serves as the base OkHttp callback for one request and holds its url, tag, cacheability flag,
 * parser and user callback. Subclasses handle the response themselves, using parse, parseDate and
 * isCacheValid, and then report through onSuccess, onHttpError or onMessageError. OkHttp transport
 * failures arrive through onFailure and go to onError. Every result is posted to the executor, so
 * the user callback runs on that executor's looper rather than OkHttp's thread.
 */
package com.obnoren.protocol.image;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Date;

import okhttp3.internal.cache.CacheStrategy;
import okhttp3.Response;
import okhttp3.Request;

public abstract class ResponseCallback2<T, D> implements okhttp3.Callback {
    /**
     * An empty CacheControl removes the original request's directives, so only the response
     * headers decide the strategy.
     */
    private static final okhttp3.CacheControl CACHE_CONTROL = new okhttp3.CacheControl.Builder().build();

    private final String url;
    private final Object tag;
    private final boolean cacheable;
    private final MainThreadExecutor executor;
    private final Converter<T, D> parser;
    private final ResponseCallback<T> callback;

    public ResponseCallback2(@NonNull String url, Object tag, boolean cacheable,
                             @NonNull MainThreadExecutor executor,
                             @NonNull Converter<T, D> parser,
                             ResponseCallback<T> callback) {
        this.url = url;
        this.tag = tag;
        this.cacheable = cacheable;
        this.executor = executor;
        this.parser = parser;
        this.callback = callback;
    }

    /**
     * False unless cacheable is set and the response has a parseable Date header. Otherwise the
     * result depends on whether the computed strategy's networkRequest is non-null.
     */
    protected final boolean isCacheValid(@NonNull Response response) {
        if (cacheable) {
            Date date = parseDate(response);
            if (date != null) {
                Request.Builder builder = response.request().newBuilder();
                builder.cacheControl(CACHE_CONTROL);
                Request request = builder.build();

                // The response's own Date is used as the current time, so the response's age is
                // measured at the moment the server stamped it.
                CacheStrategy.Factory cacheStrategyBuilder = new CacheStrategy.Factory(date.getTime(), request, response);
                if (cacheStrategyBuilder.get().networkRequest != null) {
                    return true;
                }
            }
        }

        return false;
    }

    protected final Date parseDate(@NonNull Response response) {
        String dateHeaderValue = response.header("Date");
        Date date = null;
        if (!TextUtils.isEmpty(dateHeaderValue)) {
            // An unparseable Date value leaves date null, and isCacheValid then returns false.
            date = okhttp3.internal.http.HttpDate.parse(dateHeaderValue);
        }

        return date;
    }

    protected final T parse(D data) {
        return parser.convert(data);
    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
        onError(e);
    }

    /**
     * For example, code 404 with message "Not Found" is reported as "Code: 404; message: Not
     * Found.".
     */
    protected final void onHttpError(int code, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("Code: ");
        sb.append(code);
        sb.append("; message: ");
        sb.append(message);
        sb.append(".");

        Exception e = new Exception(sb.toString());
        onError(e);
    }

    protected final void onMessageError(String message) {
        Exception e = new Exception(message);
        onError(e);
    }

    protected final void onError(final Exception e) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The callback is checked when the posted task runs. A null callback drops the
                // result without any error.
                ResponseCallback<T> cb = callback;
                if (cb != null) {
                    cb.onError(url, tag, e);
                }
            }
        });
    }

    protected final void onSuccess(final Date date, final T result, final boolean isStale) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseCallback<T> cb = callback;
                if (cb != null) {
                    // isStale is passed on unchanged, and the subclass decides it.
                    cb.onSuccess(url, tag, date, result, isStale);
                }
            }
        });
    }
}
