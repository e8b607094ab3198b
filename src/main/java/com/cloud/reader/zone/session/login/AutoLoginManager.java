/*
 * Runs a blocking login with stored credentials and reports only whether it succeeded. It uses
 * third-party login when ThirdLoginHelper reports one. Otherwise it uses the stored auto-login
 * account, or a blank account, with login type 5. On success it saves the account, sets the
 * session and visits the score URL.
 */
package com.cloud.reader.zone.session.login;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.login.ThirdLoginHelper;
import com.cloud.reader.zone.session.LoginRequest;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;

import java.util.Map;

public class AutoLoginManager {
    /**
     * The holder class creates the single instance lazily, on first use, without explicit locking.
     */
    private static final class SingletonHolder {
        public static final AutoLoginManager INSTANCE = new AutoLoginManager();
    }

    public static AutoLoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AutoLoginManager() {
    }

    public boolean tryAutoLogin() {
        boolean isThirdLogin = ThirdLoginHelper.getInstance().isThirdLogin();

        UserInfo2 account = null;
        Map<String, String> thirdLoginParams = null;
        if (isThirdLogin) {
            // 登录信息第三方登录的信息
            account = new UserInfo2();
            thirdLoginParams = ThirdLoginHelper.getInstance().loadLoginInfo(
                    ApplicationInit.appContext);
        } else {
            account = LoginUtils.getActiveAccount(ApplicationInit.appContext);
            if (account == null) {
                // 登录信息为空,生成一个空的账号
                account = new UserInfo2();
            }

            // 默认登录类型
            account.setLoginType(5);
        }

        LoginResult result = new LoginResult();
        result.setCode(3); // ACTION_CANCEL
        if (account != null) {
            LoginRequest loginRequest = new LoginRequest(ApplicationInit.appContext);
            int operateCode = -1;
            try {
                // If the third-party map is missing or empty, this falls back to password login
                // with the blank account.
                if (isThirdLogin
                        && thirdLoginParams != null && thirdLoginParams.size() > 0) {
                    operateCode = loginRequest.loginByThirdParty(account, thirdLoginParams);
                } else {
                    operateCode = loginRequest.loginByPassword(account, false);
                }

                // A zero code alone is not enough: the session id must also be non-null before the
                // account is saved and the session is set.
                if (operateCode == 0 && loginRequest.getSessionId() != null) {
                    LoginUtils.saveAccount(account, ApplicationInit.appContext);
                    SessionManager.setSession(loginRequest.getSessionId(), account);
                    result.setCode(1); // ACTION_SUCCESS
                    // visitScoreUrl runs on this thread and sleeps about one second, so
                    // tryAutoLogin returns at least that much later after a success.
                    LoginUiTask.visitScoreUrl(LoginRequest.getScoreUrl());
                } else {
                    result.setCode(2); // ACTION_UNKNOW
                    result.setLoginMsg(loginRequest.getLastError());
                }
            } catch (Exception e) {
                // Any exception from the request counts as a failure and leaves no LoginMsg in the
                // result.
                Logger.error(e);
                // 其他错误
                result.setCode(2); // ACTION_UNKNOW
            }
        }
        return (result.getCode() == 1);
    }
}
