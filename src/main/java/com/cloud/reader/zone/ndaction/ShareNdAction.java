/*
 * Shares a link once the user is logged in. Both perform paths end in runWithoutView, which hands
 * the request to LoginGate and returns 0 at once. The dispatcher therefore counts it handled even
 * if login never completes or the share is skipped.
 */
package com.cloud.reader.zone.ndaction;

import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.reader.share.SharePopupMenu;
import com.cloud.reader.zone.account.LoginGate;
import com.obnoren.sns.ShareContent;

public class ShareNdAction extends BaseNdAction {
    
    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }
    
    @Override
    protected int runWithoutView(final ActionRequest request, boolean isGif) {
        super.runWithoutView(request, isGif);
        
        LoginGate.getInstance().requireLogin(getActivity(), new LoginGate.LoginCallback() {

            @Override
            public void onSessionReady() {
                share(request);
            }
        });
        
        return 0;
    }

    /**
     * Shares the link that shareweixin put into the request (res_type, book_id, url) through the
     * share chooser; without a link there is nothing to share.
     */
    private void share(ActionRequest request) {
        String url = request.getExtendParameter("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ShareContent content = new ShareContent();
        content.setBookId(request.getExtendParameter("book_id"));
        String resType = request.getExtendParameter("res_type");
        // res_type is applied only when it is all digits; otherwise it is left unset on the
        // content.
        if (!TextUtils.isEmpty(resType) && TextUtils.isDigitsOnly(resType)) {
            content.setRestype(Integer.parseInt(resType));
        }
        content.setUrl(url);
        // The link doubles as the shared text.
        content.setContent(url);
        SharePopupMenu.share(getActivity(), content);
    }
}
