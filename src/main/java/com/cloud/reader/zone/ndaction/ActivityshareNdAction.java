/*
 * Shares an activity page. The request's extended parameters are copied into a ShareContent, and
 * SharePopupMenu shows the share window for it on the current activity. Both entry points reach
 * share and return 0.
 */
package com.cloud.reader.zone.ndaction;

import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.reader.share.SharePopupMenu;
import com.obnoren.sns.ShareContent;

/**
 * Action:  activityshare：活动页分享，显示分享窗口
 */
public class ActivityshareNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        // The web view plays no part, so the request takes the view-less path with fromWeb false.
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        share(request);
        return 0;
    }

    public void share(ActionRequest request) {
        ShareContent shareContent = buildShareContent(request);
        SharePopupMenu.share(getActivity(), shareContent);
    }

    /**
     * Each field is set only when its parameter is non-empty, so a missing act_title, act_intro,
     * img_url or act_url leaves that ShareContent field at its default.
     */
    private ShareContent buildShareContent(ActionRequest request) {
        ShareContent shareContent = new ShareContent();
        String title = request.getExtendParameter("act_title");
        if (!TextUtils.isEmpty(title)) {
            shareContent.setTitle(title);
        }

        String intro = request.getExtendParameter("act_intro");
        if (!TextUtils.isEmpty(intro)) {
            shareContent.setContent(intro);
        }

        String imgUrl = request.getExtendParameter("img_url");
        if (!TextUtils.isEmpty(imgUrl)) {
            shareContent.setCoverUrl(imgUrl);
        }

        String actUrl = request.getExtendParameter("act_url");
        if (!TextUtils.isEmpty(actUrl)) {
            shareContent.setUrl(actUrl);
        }

        request.getExtendParameter("callback");

        request.getExtendParameter("alert");
        return shareContent;
    }
}
