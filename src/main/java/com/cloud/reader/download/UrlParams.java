package com.cloud.reader.download;

import android.content.ContentValues;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.Locale;

/**
 * Query parameters of a URL or a bare "a=1&b=2" string.
 */
public final class UrlParams {

    /**
     * Each "&" segment with a "=" becomes one entry: the key lower-cased, the value URL-decoded
     * (the raw value when decoding fails). The part before a "?" is skipped. Empty input gives an
     * empty set; a repeated key keeps its last value.
     */
    public static ContentValues parseQuery(String url) {
        ContentValues values = new ContentValues();
        if (TextUtils.isEmpty(url)) {
            return values;
        }
        String query = url;
        int mark = query.indexOf('?');
        if (mark >= 0) {
            query = query.substring(mark + 1);
        }
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).toLowerCase(Locale.getDefault());
            String value = part.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
            }
            values.put(key, value);
        }
        return values;
    }
}
