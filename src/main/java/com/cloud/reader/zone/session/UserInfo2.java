/*
 * Plain mutable record of one saved user, filled from and written to the session table by
 * SessionDao with one field per column, plus lastUpdateTime, syncStatus and deviceId, which
 * SessionDao neither reads nor writes. Getters and setters do no checks. Most strings start empty
 * rather than null, so a fresh instance saves as empty text; userId, deviceId, sessionId and
 * mobilePhone start null, and a null is saved as the text "null".
 */
package com.cloud.reader.zone.session;

import android.text.TextUtils;

public class UserInfo2 {
    private int accountType;
    private int loginType;
    private String userId;
    private String password = "";
    private int autoLogin;
    private int remember;
    private int login;
    /**
     * flag starts at 1, so a new user saved without setting it stores 1 in the flag column.
     */
    private int flag = 1;
    private String nickname = "";
    private int syncStatus;
    private String lastUpdateTime = "";
    private String token = "";
    private String account91 = "";
    private String deviceId;
    private String sessionId;
    private String loginToken = "";
    /**
     * Stored by SessionDao as 1 or 0 in the hassetpsw column and read back as true for any
     * non-zero value.
     */
    private boolean passwordSet;
    private String mobilePhone;

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String s) {
        sessionId = s;
    }

    public final int getAccountType() {
        return accountType;
    }

    public final void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public final int getLoginType() {
        return loginType;
    }

    public final void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(final String userId) {
        this.userId = userId;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(final String password) {
        this.password = password;
    }

    public final int getAutoLogin() {
        return autoLogin;
    }

    public final void setAutoLogin(final int autoLogin) {
        this.autoLogin = autoLogin;
    }

    public final int getRemember() {
        return remember;
    }

    public final void setRemember(final int remember) {
        this.remember = remember;
    }

    public final int getLogin() {
        return login;
    }

    public final void setLogin(final int login) {
        this.login = login;
    }

    public final int getFlag() {
        return flag;
    }

    public final void setFlag(final int flag) {
        this.flag = flag;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getNickname() {
        return nickname;
    }

    public final void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public final String getLoginToken() {
        return loginToken;
    }

    public final void setLoginToken(final String loginToken) {
        this.loginToken = loginToken;
    }

    public final boolean isPasswordSet() {
        return passwordSet;
    }

    public final void setPasswordSet(final boolean hasSetPsw) {
        passwordSet = hasSetPsw;
    }

    public final String getMobilePhone() {
        return mobilePhone;
    }

    public final void setMobilePhone(final String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    /**
     * An empty string and null both count as no phone; SessionManager.hasToken reports this value
     * for the held user.
     */
    public final boolean hasMobilePhone() {
        return !TextUtils.isEmpty(mobilePhone);
    }

    /**
     * Loaded users keep the empty default here, because SessionDao stamps its own time into
     * lastupdatetime and does not read it back.
     */
    public final String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public final void setLastUpdateTime(String time) {
        lastUpdateTime = time;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getAccount91() {
        return account91;
    }

    public final void setAccount91(String account91) {
        this.account91 = account91;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
