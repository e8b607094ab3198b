/*
 * Shares a ShareContent to a QQ friend (code 1) or to Qzone (code 2). Content with a link goes
 * through the Tencent SDK as a bundle of title, summary, target URL and image. A friend share
 * without a link instead sends the body text through a chooser aimed at QQ's own activity, and a
 * Qzone share without a link does nothing. SDK results must come back through handleResult into
 * uiListener, which turns completion and errors into ShareListener calls.
 */
package com.obnoren.sns.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.obnoren.share.ShareResources;
import com.obnoren.sns.ShareContent;
import com.obnoren.sns.SnsShare;

import java.util.ArrayList;

public class QqShare extends SnsShare {
	private Activity activity;
	private Tencent tencent;

	private ShareListener listener;

    public QqShare(Activity activity, String appId) {
        this.activity = activity;
        // Built with the activity itself as the context.
        this.tencent = TencentFactory.createTencent(activity, appId);
    }

	@Override
	public void setListener(ShareListener listener) {
		this.listener = listener;
	}

    /**
     * 这里转到QQ分享时直接指定了分享包名。
     */
    @Override
    public void share(int shareTo, ShareContent content) {
        // Codes other than 1 and 2 do nothing.
        switch (shareTo) {
            // QQ friend
            case 1:
                if (content.hasUrl()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("req_type", 1);
                    bundle.putString("title", content.getTitle());
                    bundle.putString("summary", content.getContent());
                    bundle.putString("targetUrl", content.getUrl());
                    bundle.putString("imageUrl", content.getCoverUrl());
                    bundle.putString("appName", content.getAppName());
                    tencent.shareToQQ(activity, bundle, uiListener);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, content.getContent());
                    intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("text"));
                    try {
                        // Pins the intent to QQ's activity. Any exception from here on is caught
                        // and dropped, with no listener call.
                        intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                        intent = Intent.createChooser(intent, activity.getResources().getString(ShareResources.ShareIds.share_chooser));
                        if (intent != null) {
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {}
                }
                break;
            // Qzone
            case 2:
                if (content.hasUrl()) {
                    Bundle b = new Bundle();
                    b.putInt("req_type", 1);
                    b.putString("title", content.getTitle());
                    b.putString("summary", content.getContent());
                    b.putString("targetUrl", content.getUrl());
                    // Qzone takes its images as a list, here holding just the cover URL, which may
                    // be null if none was set.
                    ArrayList<String> imgUrlList = new ArrayList<String>();
                    imgUrlList.add(content.getCoverUrl());
                    b.putStringArrayList("imageUrl", imgUrlList);
                    tencent.shareToQzone(activity, b, uiListener);
                }
                break;
        }
	}

	@Override
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		boolean handled = true;
		// Both request codes go to the same uiListener. Returning false for any other code lets
		// the caller offer the result to another handler.
		switch (requestCode) {
		case 10104:
			Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
			break;
		case 10103:
			Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void cancel() {
	}

	/**
	 * Shared by both share targets. onCancel reports nothing, so a cancelled share leaves the
	 * listener uncalled.
	 */
	private IUiListener uiListener = new IUiListener() {

		@Override
		public void onComplete(Object arg0) {
			if (null != listener) {
				listener.onSuccess();
			}
		}

		@Override
		public void onError(UiError arg0) {
			if (null != listener) {
				listener.onError();
			}
		}

		@Override
		public void onCancel() {

		}
	};
}
