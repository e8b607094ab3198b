package com.cloud.reader.app;

import android.text.TextUtils;

import com.cloud.reader.zone.session.SessionManager;
import com.obnoren.protocol.image.CacheKeyCreator;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The signed-in account as request parameters. As a Map it holds the current "sessionid" and
 * "userid" (read at each use, empty while signed out), sent as the form fields of account POSTs.
 * As the per-request hook of HttpProtocol, an account made with perUser adds the user id to the
 * request URL, so a page that depends on the user is fetched for that user and cached apart from
 * other users' copies; getCurrent() leaves requests as they are.
 */
public class AppAccount extends AbstractMap<String, String> implements CacheKeyCreator {
    private static final AppAccount CURRENT = new AppAccount(false);

    private final boolean perUser;

    public AppAccount(boolean perUser) {
        this.perUser = perUser;
    }

    public static AppAccount getCurrent() {
        return CURRENT;
    }

    @Override
    public void apply(String url, Request.Builder builder) {
        if (!perUser) {
            return;
        }
        String userId = SessionManager.ensureUserLoaded() ? SessionManager.getUserId() : null;
        HttpUrl httpUrl = url != null ? HttpUrl.parse(url) : null;
        if (!TextUtils.isEmpty(userId) && httpUrl != null) {
            builder.url(httpUrl.newBuilder().setQueryParameter("userid", userId).build());
        }
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String sessionId = SessionManager.getSessionIdOrLoad();
        params.put("sessionid", sessionId == null ? "" : sessionId);
        String userId = SessionManager.getUserId();
        params.put("userid", userId == null ? "" : userId);
        return params.entrySet();
    }
}
