/*
 * Abstract third-party login flow with factories for QQ and WeChat. A caller sets a listener,
 * calls start(), and passes its activity results to handleResult, which reports whether the result
 * was consumed. Outcomes arrive through LoginListener. UserInfo2 is the profile shape delivered
 * together with the access token.
 */
package com.obnoren.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnoren.sns.qq.QqLogin;
import com.obnoren.sns.wechat.WechatAuthHandler;

public abstract class SnsLogin {

    public static SnsLogin createQqLogin(Activity activity, String appId) {
        return new QqLogin(activity, appId);
    }

    /**
     * WeChat login also takes the app secret, while QQ login needs only the app ID and an
     * activity.
     */
    public static SnsLogin createWechatLogin(Context context, String appId, String appSecret) {
        return new WechatAuthHandler(context, appId, appSecret);
    }

    public abstract void start();

    public abstract void setListener(LoginListener listener);

    public abstract boolean handleResult(int requestCode, int resultCode, Intent data);

    public abstract void logout();

	public interface LoginListener {
        void onSuccess();

        void onUserInfo(String accessToken, UserInfo2 userInfo);

        void onError();
    }

    public interface UserInfo2 {

        String getOpenId();

        String getNickname();

        String getGender();

        String getAvatarUrl();

        String getUnionId();
    }
}
