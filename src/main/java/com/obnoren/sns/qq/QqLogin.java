/*
 * Runs QQ login through the Tencent SDK and then fetches the user's profile. start() clears any
 * old session and opens the login, and the SDK's result must come back through handleResult into
 * uiListener. On success, the token, expiry and open ID are stored on the shared Tencent instance.
 * A user-info request follows, whose listener builds the profile and hands it to
 * LoginListener.onUserInfo with the token. Missing fields, JSON errors and SDK errors end in
 * onError. A cancel produces no callback, and onSuccess is not called from this class.
 */
package com.obnoren.sns.qq;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.obnoren.sns.SnsLogin;

import org.json.JSONException;
import org.json.JSONObject;

public class QqLogin extends SnsLogin {

    private Activity activity;
    private Tencent tencent;

    public QqLogin(Activity activity, String appId) {
        this.activity = activity;
        // Built with the application context rather than the activity.
        this.tencent = TencentFactory.createTencent(activity.getApplicationContext(), appId);
    }

    /**
     * Read at callback time, so it must be set before start() for events to reach it; with no
     * listener, errors and profiles are dropped.
     */
    private LoginListener listener;

    @Override
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private IUiListener uiListener = new IUiListener() {

        @Override
        public void onComplete(Object arg0) {
            String accessToken;
            String expires;
            String openID;
            try {
                JSONObject obj = (JSONObject) arg0;
                accessToken = null;
                // isNull is true both for an absent key and an explicit JSON null, so either case
                // leaves the value null.
                if (!obj.isNull("access_token")) {
                    accessToken = obj.getString("access_token");
                }
                expires = null;
                if (!obj.isNull("expires_in")) {
                    expires = obj.getString("expires_in");
                }
                openID = null;
                if (!obj.isNull("openid")) {
                    openID = obj.getString("openid");
                }
                // Only the token and open ID are required; a missing expiry is still passed on as
                // null.
                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openID)) {
                    notifyError();
                    return;
                }

                saveSession(accessToken, expires, openID);
            } catch (JSONException e) {
                e.printStackTrace();
                notifyError();
            }
        }

        @Override
        public void onError(UiError arg0) {
            notifyError();
        }

        @Override
        public void onCancel() {
        }

    };

    @Override
    public void start() {
        // Clears whatever session the Tencent instance holds before asking for a new login.
        tencent.logout(activity);
        // The permission scope requested from the SDK for this login.
        tencent.login(activity, "get_simple_userinfo,add_topic", uiListener);
    }

    private void saveSession(String accessToken, String expires, String openID) {
        // Stored on the Tencent instance, where getQQToken and QqUserInfoListener's getOpenId read
        // them back.
        tencent.setAccessToken(accessToken, expires);
        tencent.setOpenId(openID);
        UserInfo info = new UserInfo(activity, tencent.getQQToken());
        info.getUserInfo(new QqUserInfoListener(accessToken));
    }

    private void notifyError() {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // QQ login request
            case 11101:
                // Hands the result to the same uiListener that start() registered; any other
                // request code is left for the caller.
                Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void logout() {
    }

    private class QqUserInfoListener implements IUiListener {

        /**
         * Kept so the profile is delivered with the token that produced it.
         */
        private String accessToken;

        public QqUserInfoListener(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public void onComplete(Object response) {
            Log.e("TAG", response != null ? response.toString() : "JSONObject is null!");
            try {
                JSONObject jsonObject = (JSONObject) response;
                String nickName = null;
                if (!jsonObject.isNull("nickname")) {
                    nickName = jsonObject.getString("nickname");
                }
                String gender = null;
                if (!jsonObject.isNull("gender")) {
                    gender = jsonObject.getString("gender");
                }

                String avatar_url = null;
                if (!jsonObject.isNull("figureurl_qq_2")) {
                    avatar_url = jsonObject.getString("figureurl_qq_2");
                }

                // Falls back to figureurl_qq_1 when figureurl_qq_2 is absent or empty; if both are
                // missing, the avatar stays null.
                if (TextUtils.isEmpty(avatar_url)) {
                    avatar_url = !jsonObject.isNull("figureurl_qq_1") ? jsonObject.getString("figureurl_qq_1") : null;
                }

                // The open ID comes from the Tencent instance, set in saveSession. An empty value
                // reports an error instead of a profile.
                String openId = tencent.getOpenId();
                if (!TextUtils.isEmpty(openId)) {
                    if (null != listener) {
                        UserInfoImpl userInfo = new UserInfoImpl();
                        userInfo.openId = openId;
                        userInfo.nickname = nickName;
                        userInfo.gender = gender;
                        userInfo.avatarUrl = avatar_url;
                        listener.onUserInfo(accessToken, userInfo);
                    }
                } else {
                    notifyError();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                notifyError();
            }

        }

        @Override
        public void onError(UiError uiError) {
            notifyError();
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * A plain holder, filled field by field in QqUserInfoListener.
     */
    private static class UserInfoImpl implements UserInfo2 {
        public String openId;
        public String nickname;
        public String gender;
        public String avatarUrl;

        @Override
        public String getOpenId() {
            return openId;
        }

        @Override
        public String getNickname() {
            return nickname;
        }

        @Override
        public String getGender() {
            String gender = "";
            if(TextUtils.equals(this.gender, "")){
                gender = "";
            } else if (TextUtils.equals(this.gender, "")) {
                gender = "";
            }
            return gender;
        }

        @Override
        public String getAvatarUrl() {
            return avatarUrl;
        }

        @Override
        public String getUnionId() {
            // This path collects no union ID, so the result is always null.
            return null;
        }
    }
}
