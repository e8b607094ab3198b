/*
 * Shows a dialog listing share targets and passes the index of the tapped row to shareTo. shareTo
 * maps that index to an SnsShare and a share type. The one RESULT_TOAST listener reports the
 * outcome of every share. A target whose app or book id is missing toasts failure without sharing.
 * The last row, and any index past 5, goes to the system chooser as plain text instead.
 */
package com.cloud.reader.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.cloud.reader.common.ToastUtil;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.share.ShareResources;
import com.obnoren.sns.ShareContent;
import com.obnoren.sns.SnsDispatcher;
import com.obnoren.sns.SnsShare;
import com.obnoren.sns.reader.ReaderShareLauncher;
import com.obnoren.util.AppInfoUtils;

/**
 * Share chooser: lists the targets of R.array.share_targets (WeChat friend, WeChat timeline, QQ
 * friend, Qzone, Weibo, book friends, other apps) and hands the content to the SnsShare of the
 * picked one. The outcome of a share is toasted.
 */
public class SharePopupMenu {

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String WEIBO_REDIRECT_URL = "YOUR_WEIBO_REDIRECT_URL";

    /**
     * Holds no state, so one instance serves every share.
     */
    private static final SnsShare.ShareListener RESULT_TOAST = new SnsShare.ShareListener() {
        @Override
        public void onSuccess() {
            ToastUtil.showResShort(ShareResources.ShareIds.share_success);
        }

        @Override
        public void onError() {
            ToastUtil.showResShort(ShareResources.ShareIds.share_failed);
        }
    };

    public static void share(final Activity activity, final ShareContent content) {
        // A finishing activity cannot host the dialog, and there is nothing to share without
        // content.
        if (activity == null || activity.isFinishing() || content == null) {
            return;
        }
        if (TextUtils.isEmpty(content.getAppName())) {
            content.setAppName(AppInfoUtils.getAppName(activity));
        }
        new CommonDialog.AlertDialogBuilder(activity)
                .setTitle(ShareResources.ShareIds.share_chooser)
                .setItems(R.array.share_targets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before sharing starts so it does not stay behind
                        // the target app.
                        dialog.dismiss();
                        shareTo(activity, which, content);
                    }
                })
                .show();
    }

    private static void shareTo(Activity activity, int target, ShareContent content) {
        SnsDispatcher dispatcher = SnsDispatcher.create();
        SnsShare share = null;
        // Type 2 is passed for timeline, Qzone and Weibo; the friend targets and book friends keep
        // type 1.
        int type = 1;
        switch (target) {
            case 0:
                // WeChat friend
                if (dispatcher.isAppInstalled(activity, WECHAT_APP_ID)) {
                    share = SnsShare.createWechatShare(activity, WECHAT_APP_ID);
                }
                break;
            case 1:
                // WeChat timeline
                if (dispatcher.isAppAvailable(activity, WECHAT_APP_ID)) {
                    share = SnsShare.createWechatShare(activity, WECHAT_APP_ID);
                    type = 2;
                }
                break;
            case 2:
                // QQ friend
                share = SnsShare.createQqShare(activity, QQ_APP_ID);
                break;
            case 3:
                // Qzone
                share = SnsShare.createQqShare(activity, QQ_APP_ID);
                type = 2;
                break;
            case 4:
                // Weibo
                if (dispatcher.isWeiboAppInstalled(activity, WEIBO_APP_KEY, WEIBO_REDIRECT_URL)) {
                    share = SnsShare.createWeiboShare(activity, WEIBO_APP_KEY);
                    type = 2;
                }
                break;
            case 5:
                // book friends: a comment posted on the book
                if (!TextUtils.isEmpty(content.getBookId())) {
                    share = new ReaderShareLauncher(activity);
                }
                break;
            default:
                // Any index other than 0–5, negative ones included, ends here and returns without
                // the SnsShare path.
                shareToOtherApps(activity, content);
                return;
        }
        // share is still null when the app check failed or the book id is empty.
        if (share == null) {
            RESULT_TOAST.onError();
            return;
        }
        share.setListener(RESULT_TOAST);
        share.share(type, content);
    }

    private static void shareToOtherApps(Activity activity, ShareContent content) {
        String text = content.getContent();
        // The URL is appended only when the text does not already contain it. Example: text "Read
        // this" and URL u gives "Read this u"; empty or null text gives just u.
        if (content.hasUrl() && (text == null || !text.contains(content.getUrl()))) {
            text = TextUtils.isEmpty(text) ? content.getUrl() : text + " " + content.getUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // startActivity throws when nothing can handle the intent; that case is reported as a
        // failed share.
        try {
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(ShareResources.ShareIds.share_chooser)));
        } catch (Exception e) {
            RESULT_TOAST.onError();
        }
    }
}
