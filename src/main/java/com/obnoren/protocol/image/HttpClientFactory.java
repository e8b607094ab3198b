/*
 * Builds OkHttp clients with 5-second connect, read and write timeouts and a PersistentCookieJar
 * backed by a SetCookieCache and a SharedPrefsCookiePersistor built from the given context.
 * createCachedClient adds an okhttp3.Cache in the given directory. Each call returns a new client,
 * so callers that want to reuse one must keep the returned instance.
 */
package com.obnoren.protocol.image;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.impl.PersistentCookieJar;
import okhttp3.impl.cache.SetCookieCache;
import okhttp3.impl.persistence.SharedPrefsCookiePersistor;
import okhttp3.OkHttpClient;

public class HttpClientFactory {

    /**
     * The factory method of {@link okhttp3.OkHttpClient}.
     *
     * @param context The Context.
     * @return An {@link okhttp3.OkHttpClient} instance.
     */
    public static OkHttpClient createClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // One value serves all three timeouts, so a slow upload or download fails once any single
        // phase waits longer than 5 seconds.
        int timeoutInSeconds = 5;

        /* Timeouts */
        builder.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        builder.readTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        builder.writeTimeout(timeoutInSeconds, TimeUnit.SECONDS);

        /* Persistent cookie jar. */
        builder.cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)));

        return builder.build();
    }

    public static OkHttpClient createCachedClient(Context context,
                                       File cacheDir,
                                       long cacheByteCount) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        int timeoutInSeconds = 5;

        /* Timeouts */
        builder.connectTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        builder.readTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        builder.writeTimeout(timeoutInSeconds, TimeUnit.SECONDS);

        /* Persistent cookie jar. */
        builder.cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)));

        // cacheByteCount is the most the cache keeps on disk, and OkHttp evicts entries beyond it.
        // Callers pass 10 MiB or a size from DeviceMemory.getDiskCacheSize.
        builder.cache(new okhttp3.Cache(cacheDir, cacheByteCount));
        return builder.build();
    }

}
