package com.obnoren.protocol.image;

import android.content.Context;

import com.b.a.t;
import com.b.a.u;
import com.b.a.z;

import java.util.List;

import okhttp3.w;

public class ImageLoaderFactory {

    public static u create(Context context, w client,
                                  com.b.a.d memoryCache, List<z> requestHandlers) {
        u.a_2 builder = new u.a_2(context);
        builder.a(new t(client));

        // The caller owns memoryCache, so loaders rebuilt in initCache share the same cache.
        builder.a(memoryCache);

        // Handlers are added in list order. A null or empty list adds none.
        if (requestHandlers != null && !requestHandlers.isEmpty()) {
            for (z requestHandler: requestHandlers) {
                builder.a(requestHandler);
            }
        }

        return builder.a();
    }
}
