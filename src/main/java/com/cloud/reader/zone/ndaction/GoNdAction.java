/*
 * Loads the request URL in the current web view when URLUtil deems it an http or https URL;
 * otherwise it shows the url_wrong toast. Returns 0 either way.
 */
package com.cloud.reader.zone.ndaction;

import android.webkit.URLUtil;
import android.webkit.WebView;

import com.cloud.reader.common.ToastUtil;
import com.toutiao.reader.R;

/**
 * Action:  go 跳转到指定地址，在当前Activity中的WebView中加载URL页面
 */
public class GoNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        super.runWithView(webView, request);
        String url = request.getUrl();
        if (URLUtil.isNetworkUrl(url)) {
            webView.loadUrl(url);
        } else {
            ToastUtil.showResShort(R.string.url_wrong);
        }
        return 0;
    }

}
