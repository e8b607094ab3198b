package com.cloud.reader.download;

import android.content.Context;

import com.cloud.net.DownloadEngine;

/**
 * HTTP status listener of one request, made with the context and the URL of that request.
 */
public abstract class HttpStatusListener implements DownloadEngine.HttpStatusListener {
    protected final Context context;
    protected final String url;

    public HttpStatusListener(Context context, String url) {
        this.context = context;
        this.url = url;
    }
}
