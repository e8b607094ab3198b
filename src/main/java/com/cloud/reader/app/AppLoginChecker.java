package com.cloud.reader.app;

import android.app.Activity;

import com.cloud.reader.zone.account.LoginGate;
import com.obnoren.shop.action.ActionHandler;

/**
 * Runs a store action only for a signed-in user: handle() goes through the login gate of the
 * activity (signing in in the background when needed) and, once the session is ready, starts the
 * action (onBegin) and completes it. Without a session the action does not start.
 */
public class AppLoginChecker implements ActionHandler {
    private final Activity activity;

    private AppLoginChecker(Activity activity) {
        this.activity = activity;
    }

    public static AppLoginChecker from(Activity activity) {
        return new AppLoginChecker(activity);
    }

    @Override
    public void handle(final ActionCallback callback) {
        if (callback == null) {
            return;
        }
        LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
            @Override
            public void onSessionReady() {
                callback.onBegin();
                callback.onComplete();
            }
        });
    }
}
