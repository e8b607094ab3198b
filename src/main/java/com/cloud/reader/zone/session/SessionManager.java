/*
 * Holds the signed-in user and session id in static fields shared across the app, loading both
 * lazily from stored account data when they are first needed. Setting a user also passes that
 * user's id, or an empty string when there is none, to the object returned by
 * NdSaleDataCache.getNdSaleDataCache(). The account checks read only the held user and return
 * false when none is held, so they depend on setSession, setCurrentUser or ensureUserLoaded having
 * run first.
 */
package com.cloud.reader.zone.session;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.reader.ApplicationInit;
import com.obnoren.protocol.binary.NdSaleDataCache;

public class SessionManager {
    private static UserInfo2 currentUser;
    private static String sessionId;

    public static UserInfo2 getCurrentUser() {
        return currentUser;
    }

    public static void setSession(String sid, UserInfo2 u) {
        sessionId = sid;
        currentUser = u;
        NdSaleDataCache.getNdSaleDataCache().setUserInfo(currentUser == null ? "" : currentUser.getUserId());
    }

    public static void setCurrentUser(UserInfo2 u) {
        currentUser = u;
        NdSaleDataCache.getNdSaleDataCache().setUserInfo(currentUser == null ? "" : currentUser.getUserId());
    }

    /**
     * Loads through LoginUtils.loadAccount only when no user is held, and returns false if that
     * load also yields null.
     */
    public static boolean ensureUserLoaded() {
        if (currentUser == null) {
            currentUser = LoginUtils.loadAccount(ApplicationInit.appContext);
            if (currentUser == null) {
                return false;
            }
        }
        return true;
    }

    private static void loadSessionId() {
        if (!ensureUserLoaded()) {
            return;
        }
        // An empty stored session id leaves the current value untouched, so getSessionId can still
        // return null or an empty string.
        String sid = currentUser.getSessionId();
        if (!TextUtils.isEmpty(sid)) {
            sessionId = sid;
        }
    }

    public static String getSessionId(Context context) {
        if (TextUtils.isEmpty(sessionId)) {
            loadSessionId();
        }
        return sessionId;
    }

    public static String getSessionIdOrLoad() {
        if (TextUtils.isEmpty(sessionId)) {
            loadSessionId();
        }
        return sessionId;
    }

    public static boolean hasToken() {
        return currentUser != null ? currentUser.hasMobilePhone() : false;
    }

    public static boolean hasSetPassword() {
        return currentUser != null ? currentUser.isPasswordSet() : false;
    }

    public static boolean isNormalAccount() {
        return currentUser != null && currentUser.getAccountType() != 5;
    }

    public static boolean isAccountTypeSet() {
        return currentUser != null && currentUser.getAccountType() != 0;
    }

    public static String getUserId() {
        return currentUser != null ? currentUser.getUserId() : "";
    }
}
