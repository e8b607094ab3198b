package com.obnoren.protocol.image;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Date;

import okhttp3.a.b.b;
import okhttp3.ab;
import okhttp3.z;

/**
 * Base for response handlers. Results and errors are always posted to executor, never delivered on
 * the calling thread.
 */
public abstract class ResponseCallback2<T, D> implements okhttp3.g {
    /**
     * Built once and attached to the rebuilt request in isCacheValid.
     */
    private static final okhttp3.d CACHE_CONTROL = new okhttp3.d.a_2().d();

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
     * result depends on whether the computed strategy's field a is non-null.
     */
    protected final boolean isCacheValid(@NonNull ab response) {
        if (cacheable) {
            Date date = parseDate(response);
            if (date != null) {
                z.a_2 builder = response.a().f();
                builder.a(CACHE_CONTROL);
                z request = builder.a();

                b.a_2 cacheStrategyBuilder = new b.a_2(date.getTime(), request, response);
                if (cacheStrategyBuilder.a().a != null) {
                    return true;
                }
            }
        }

        return false;
    }

    protected final Date parseDate(@NonNull ab response) {
        // A missing or empty Date header yields null.
        String dateHeaderValue = response.a("Date");
        Date date = null;
        if (!TextUtils.isEmpty(dateHeaderValue)) {
            date = okhttp3.a.b.f.a(dateHeaderValue);
        }

        return date;
    }

    protected final T parse(D data) {
        return parser.convert(data);
    }

    @Override
    public final void a(okhttp3.f call, IOException e) {
        onError(e);
    }

    /**
     * For example, code 404 with message "Not Found" gives "Code: 404; message: Not Found."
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

    /**
     * A null callback is skipped at run time, so a result may be dropped without notice.
     */
    protected final void onError(final Exception e) {
        executor.execute2(new Runnable() {
            @Override
            public void run() {
                ResponseCallback<T> cb = callback;
                if (cb != null) {
                    cb.onError(url, tag, e);
                }
            }
        });
    }

    protected final void onSuccess(final Date date, final T result, final boolean isStale) {
        executor.execute2(new Runnable() {
            @Override
            public void run() {
                ResponseCallback<T> cb = callback;
                if (cb != null) {
                    cb.onSuccess(url, tag, date, result, isStale);
                }
            }
        });
    }
}
