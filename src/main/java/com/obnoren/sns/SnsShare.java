/*
 * Abstract share action with one factory per target: QQ, WeChat, Weibo and a no-op stub. Callers
 * set a ShareListener, call share with a platform code and a ShareContent, and forward activity
 * results to handleResult. handleResult returns whether that implementation consumed the result.
 */
package com.obnoren.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obnoren.sns.qq.QqShare;
import com.obnoren.sns.sina.WeiboShareHandler;
import com.obnoren.sns.stub.StubShare;
import com.obnoren.sns.wechat.WechatShare;

public abstract class SnsShare {

	public interface ShareListener {
		void onSuccess();

		void onError();
	}

    public static SnsShare createQqShare(Activity activity, String appId) {
        return new QqShare(activity, appId);
    }

    public static SnsShare createWechatShare(Context context, String appId) {
        return new WechatShare(context, appId);
    }

    public static SnsShare createWeiboShare(Activity activity, String appId) {
        return new WeiboShareHandler(activity, appId);
    }

    /**
     * The stub ignores all four arguments.
     */
    public static SnsShare createStub(Activity activity, String appId, String appSecret, @Nullable String extra) {
        return new StubShare(activity, appId, appSecret, extra);
    }

	public abstract void setListener(ShareListener listener);

	/**
	 * The meaning of platform is up to each implementation; QqShare takes 1 for a friend and 2 for
	 * Qzone.
	 */
	public abstract void share(int platform, ShareContent content);

    public abstract boolean handleResult(int requestCode, int resultCode, Intent data);

    public abstract void cancel();
}
