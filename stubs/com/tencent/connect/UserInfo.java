/*
 * Stand-in for UserInfo of the QQ connect SDK (com.tencent.connect, not served here; called by
 * com.obnoren.sns.qq.QqLogin after a sign-in). There is no QQ service to ask for the profile:
 * getUserInfo reports an error to its listener, so no third-party login goes on from it.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "QQ service not available",
                "no profile for open id " + token.getOpenId()));
    }
}
