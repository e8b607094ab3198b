/*
 * Runs WeChat login. start() sends an auth request through the WeChat SDK and registers a receiver
 * for the app-local auth broadcast from WechatResponseActivity. On code 0, the receiver reports
 * success and exchanges the returned code for an access token. It then uses the token and openid
 * to fetch the user profile and hands it to onUserInfo, while a failure at any step calls onError.
 * Both HTTP calls go through HttpProtocol forcing the network, and the nested parsers read their
 * JSON bodies.
 */
package com.obnoren.sns.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.AbstractStringConverter;
import com.obnoren.sns.SnsLogin;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import com.obnoren.protocol.image.CacheKeyCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatAuthHandler extends SnsLogin {

    private Context context;
    private String appId;
    private String appSecret;
    private IWXAPI api;

    private LoginListener authListener;

    /**
     * Tracks whether receiver is registered on context, so register and unregister each happen
     * once.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.obnoren.sns.wechat.ACTION_WECHAT_AUTH")) {
                // A missing code defaults to 4 and fails. Codes 1 and 2 match no branch, so no
                // listener method is called, yet the receiver still unregisters.
                int code = intent.getIntExtra("sns_auth_code", 4);
                switch (code) {
                    case 0: {
                        // onSuccess fires as soon as WeChat returns an auth code, before the token
                        // and profile requests, which may still end in onError.
                        notifySuccess();
                        String authToken = intent.getStringExtra("sns_auth_token");
                        fetchAccessToken(authToken);
                        break;
                    }
                    case 3:
                    case 4:
                        notifyFailure();
                        break;
                }
                // After this, later auth broadcasts are ignored until start() runs again.
                WechatAuthHandler.this.unregister();
            }
        }
    };

    public WechatAuthHandler(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
        // The SDK API is created and registered with the app id once per handler.
        api = WechatSdkHelper.createWxApi(context, appId);
    }

    @Override
    public void setListener(LoginListener authListener) {
        this.authListener = authListener;
    }

    @Override
    public void start() {
        SendAuth.Req authReq = new SendAuth.Req();
        authReq.scope = "snsapi_userinfo";
        authReq.state = "wechat_login";
        api.sendReq(authReq);
        // The receiver is registered after the request is sent; a repeated start() while
        // registered keeps the single receiver.
        if (registered.compareAndSet(false, true)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnoren.sns.wechat.ACTION_WECHAT_AUTH");
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * code is the temporary auth code from the broadcast. The helper combines it with appId and
     * appSecret to build the token URL.
     */
    private void fetchAccessToken(String code) {
        String url = WechatSdkHelper.buildAccessTokenUrl(code, appId, appSecret);
        // FORCE_NETWORK makes each call go to the network rather than being answered from the HTTP
        // cache.
        HttpProtocol.getInstance().getString(url, CacheKeyCreator.DEFAULT, null,
                okhttp3.CacheControl.FORCE_NETWORK, new TokenInfoParser(), new ResponseCallback<TokenInfo>() {
                    @Override
                    public void onError(String url, Object args, Exception e) {
                        notifyFailure();
                    }

                    @Override
                    public void onSuccess(String url, Object args, Date timeout, TokenInfo data, boolean cache) {
                        // The profile request needs both the access token and the openid. A parse
                        // failure leaves them null, which ends in onError.
                        if (data != null && !TextUtils.isEmpty(data.accessToken)
                                && !TextUtils.isEmpty(data.openId)) {
                            fetchUserInfo(data.accessToken, data.openId);
                        } else {
                            notifyFailure();
                        }
                    }
                });
    }

    private void fetchUserInfo(final String accessToken, final String openId) {
        String url = WechatSdkHelper.buildUserInfoUrl(accessToken, openId);
        HttpProtocol.getInstance().getString(url, CacheKeyCreator.DEFAULT, null,
                okhttp3.CacheControl.FORCE_NETWORK, new UserInfoParser(), new ResponseCallback<UserInfo>() {
                    @Override
                    public void onError(String url, Object args, Exception e) {
                        notifyFailure();
                    }

                    @Override
                    public void onSuccess(String url, Object args, Date timeout, UserInfo data, boolean cache) {
                        // A profile without an openid counts as failure. On success the listener
                        // gets the access token from the previous step together with the profile.
                        if (data != null && !TextUtils.isEmpty(data.openId)) {
                            if (authListener != null) authListener.onUserInfo(accessToken, data);
                        } else {
                            notifyFailure();
                        }
                    }
                });
    }

    private void notifySuccess() {
        if (authListener != null) authListener.onSuccess();
    }

    private void notifyFailure() {
        if (authListener != null) authListener.onError();
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Auth results come by broadcast, so activity results are not consumed.
        return false;
    }

    @Override
    public void logout() {
        // Logout only stops listening for auth broadcasts; this class keeps no token to clear.
        unregister();
    }

    private void unregister() {
        if (registered.compareAndSet(true, false)) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Holds the parsed userinfo fields. The getters expose openid, nickname, sex as gender,
     * headimgurl as avatar, and unionid. Province, city, country and privilege are stored but not
     * exposed.
     */
    private static class UserInfo implements UserInfo2 {

        public String openId;
        public String nickname;
        public String sex;
        public String province;
        public String city;
        public String country;
        public String headImgUrl;
        public String privilege;
        public String unionId;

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
            return sex;
        }

        @Override
        public String getAvatarUrl() {
            return headImgUrl;
        }

        @Override
        public String getUnionId() {
            return unionId;
        }

    }

    private static class UserInfoParser extends AbstractStringConverter<UserInfo> {

        @Override
        public UserInfo convert(String raw) {
            UserInfo userInfo = new UserInfo();
            try {
                JSONObject object = new JSONObject(raw);
                userInfo.openId = !object.isNull("openid") ? object.getString("openid") : null;
                userInfo.nickname = !object.isNull("nickname") ? object.getString("nickname") : null;
                userInfo.sex = !object.isNull("sex") ? object.getString("sex") : null;
                userInfo.province = !object.isNull("province") ? object.getString("province") : null;
                userInfo.city = !object.isNull("city") ? object.getString("city") : null;
                userInfo.country = !object.isNull("country") ? object.getString("country") : null;
                userInfo.headImgUrl = !object.isNull("headimgurl") ? object.getString("headimgurl") : null;
                userInfo.privilege = !object.isNull("privilege") ? object.getString("privilege") : null;
                userInfo.unionId = !object.isNull("unionid") ? object.getString("unionid") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return userInfo;
        }

    }

    /**
     * Fields of the access-token response; only accessToken and openId are read in this class.
     */
    private static class TokenInfo {

        public String accessToken;
        public String expiresIn;
        public String refreshToken;
        public String openId;
        public String scope;
        public String unionId;
        public String errCode;
        public String errMsg;

    }

    private static class TokenInfoParser extends AbstractStringConverter<TokenInfo> {

        @Override
        public TokenInfo convert(String raw) {
            TokenInfo tokenInfo = new TokenInfo();
            try {
                JSONObject object = new JSONObject(raw);
                tokenInfo.accessToken = !object.isNull("access_token") ? object.getString("access_token") : null;
                tokenInfo.expiresIn = !object.isNull("expires_in") ? object.getString("expires_in") : null;
                tokenInfo.refreshToken = !object.isNull("refresh_token") ? object.getString("refresh_token") : null;
                tokenInfo.openId = !object.isNull("openid") ? object.getString("openid") : null;
                tokenInfo.scope = !object.isNull("scope") ? object.getString("scope") : null;
                tokenInfo.unionId = !object.isNull("unionid") ? object.getString("unionid") : null;
                tokenInfo.errCode = !object.isNull("errcode") ? object.getString("errcode") : null;
                tokenInfo.errMsg = !object.isNull("errmsg") ? object.getString("errmsg") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return tokenInfo;
        }

    }

}
