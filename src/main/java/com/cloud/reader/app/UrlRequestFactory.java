package com.cloud.reader.app;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.cloud.reader.common.UrlUtils;
import com.obnoren.shop.action.Transformer;

/**
 * Turns a store or action href into the URL to request: "{key}" marks are replaced with the
 * configured URLs (AppSession.resolveUrl), and a network URL gets the common parameters (session
 * id, version). Anything else is returned as it came.
 */
public class UrlRequestFactory implements Transformer {
    private static final UrlRequestFactory INSTANCE = new UrlRequestFactory();

    public static UrlRequestFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public String transform(String actionUrl, boolean indexSensitive) {
        if (TextUtils.isEmpty(actionUrl)) {
            return actionUrl;
        }
        String url = AppSession.getInstance().resolveUrl(actionUrl);
        return URLUtil.isNetworkUrl(url) ? UrlUtils.withCommonParams(url) : url;
    }
}
