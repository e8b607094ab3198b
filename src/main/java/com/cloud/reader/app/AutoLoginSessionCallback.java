/*
 * Forwards the ready session after the login error dialog to the auto-login callback's logout
 * handling.
 */
package com.cloud.reader.app;

import com.cloud.reader.zone.account.LoginGate;

class AutoLoginSessionCallback extends LoginGate.LoginCallback {
    final AutoLoginCallback callback;

    AutoLoginSessionCallback(AutoLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSessionReady() {
        callback.onLogout();
    }
}
