/*
 * Builds a new Picasso instance that downloads through the given OkHttpClient and uses the given
 * memory cache. Any extra request handlers are registered in list order.
 */
package com.obnoren.protocol.image;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.util.List;

import okhttp3.OkHttpClient;

public class ImageLoaderFactory {

    public static Picasso create(Context context, OkHttpClient client,
                                  com.squareup.picasso.Cache memoryCache, List<RequestHandler> requestHandlers) {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(new OkHttp3Downloader(client));

        builder.memoryCache(memoryCache);

        // A null or empty list leaves Picasso with only its built-in handlers.
        if (requestHandlers != null && !requestHandlers.isEmpty()) {
            for (RequestHandler requestHandler: requestHandlers) {
                builder.addRequestHandler(requestHandler);
            }
        }

        return builder.build();
    }
}
