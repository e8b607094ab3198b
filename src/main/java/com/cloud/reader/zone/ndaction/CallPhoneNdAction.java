/*
 * Dials a number by treating the request URL as the phone number and opening it as a tel: URI with
 * ACTION_VIEW.
 */
package com.cloud.reader.zone.ndaction;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * 拨打电话.
 */
public class CallPhoneNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        try {
            // Returns 0 only when an activity, a request and a non-empty URL exist and
            // startActivity does not throw; otherwise it returns -1 and prints any exception. For
            // example, "12345" becomes "tel:12345".
            if (getActivity() != null && request != null && !TextUtils.isEmpty(request.getUrl())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + request.getUrl()));
                getActivity().startActivity(intent);
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
