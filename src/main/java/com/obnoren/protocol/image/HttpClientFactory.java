package com.obnoren.protocol.image;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.impl.PersistentCookieJar;
import okhttp3.impl.cache.SetCookieCache;
import okhttp3.impl.persistence.SharedPrefsCookiePersistor;
import okhttp3.w;

/**
 * Both factory methods share the same timeouts and cookie setup. Keep them in step; the cached
 * variant adds only the disk cache.
 */
public class HttpClientFactory {

    /**
     * The factory method of {@link okhttp3.w}.
     *
     * @param context The Context.
     * @return An {@link okhttp3.w} instance.
     */
    public static w createClient(Context context) {
        w.a_2 builder = new w.a_2();

        // Applied to all three timeout setters: 5 seconds each.
        int timeoutInSeconds = 5;

        /* Timeouts */
        builder.a(timeoutInSeconds, TimeUnit.SECONDS);
        builder.b(timeoutInSeconds, TimeUnit.SECONDS);
        builder.c(timeoutInSeconds, TimeUnit.SECONDS);

        /* Persistent cookie jar. */
        builder.a(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)));

        return builder.a();
    }

    public static w createCachedClient(Context context,
                                       File cacheDir,
                                       long cacheByteCount) {
        w.a_2 builder = new w.a_2();

        int timeoutInSeconds = 5;

        /* Timeouts */
        builder.a(timeoutInSeconds, TimeUnit.SECONDS);
        builder.b(timeoutInSeconds, TimeUnit.SECONDS);
        builder.c(timeoutInSeconds, TimeUnit.SECONDS);

        /* Persistent cookie jar. */
        builder.a(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)));

        // Cache size is in bytes, for example 10 * 1024 * 1024 from HttpProtocol.initCache.
        builder.a(new okhttp3.c(cacheDir, cacheByteCount));
        return builder.a();
    }

}
