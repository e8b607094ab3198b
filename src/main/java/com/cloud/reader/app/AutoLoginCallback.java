/*
 * Reacts to the outcome of an automatic login. A logout refreshes the chat tab and user data and
 * resets the retry counter. Error code 1 shows a login error dialog. Any other failure retries
 * until the shared counter is used up, and then the failure is shown.
 */
package com.cloud.reader.app;

import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.home.login.LoginListener;
import com.cloud.reader.zone.session.login.LoginDialogs;
import com.obnoren.protocol.binary.LoginMsg;

class AutoLoginCallback extends LoginListener {
    final CloudReader reader;

    AutoLoginCallback(CloudReader reader) {
        this.reader = reader;
    }

    @Override
    public void onLogout() {
        reader.configChatTab();
        reader.pullUserData(true);
        reader.mRepeatCount = 0;
    }

    @Override
    public void onLogin(LoginMsg man) {

        if (null != man && man.getErrorCode() == 1) {
            LoginDialogs.showLoginError(reader, man.getErrorMessage(), new AutoLoginSessionCallback(this));
        } else {
            // 登录失败时重试，次数用完则提示失败
            if (reader.mRepeatCount > 0) {
                // Each failure uses one retry, and each retry runs 300 ms later. With the initial
                // value of 3, at most three more attempts run before the failure is shown.
                reader.mRepeatCount--;
                reader.executeAutoLoginDelayed();
            } else {
                reader.showUserLoginFail();
                if (man != null) {
                    ToastUtil.showShort(man.getErrorMessage());
                }
            }
        }
    }
}
