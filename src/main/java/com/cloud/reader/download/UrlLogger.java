package com.cloud.reader.download;

import com.cloud.logging.Logger;

/**
 * Logs every URL the downloaders request.
 */
public final class UrlLogger {

    public static void logUrl(String url) {
        Logger.debug("request url: " + url);
    }
}
