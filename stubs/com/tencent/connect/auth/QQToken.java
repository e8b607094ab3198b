/*
 * Stand-in for QQToken of the QQ connect SDK (com.tencent.connect.auth, not served here): the app id,
 * access token and open id that the stand-in com.tencent.tauth.Tencent keeps for
 * com.obnoren.sns.qq.QqLogin.
 */
package com.tencent.connect.auth;

public class QQToken {

    private final String appId;
    private String accessToken;
    private String expiresIn;
    private String openId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
