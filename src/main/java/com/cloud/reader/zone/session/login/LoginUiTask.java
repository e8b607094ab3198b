/*
 * Runs a login for a screen. It shows a waiting indicator, sends the request in the background
 * through LoginRequest, then updates the activity with the outcome. A successful login saves the
 * account, sets the session, visits the score URL, broadcasts a session change and finishes the
 * activity with RESULT_OK and the given intent. A failed login may clear the session, then reports
 * the error. It checks, in order, for a server error dialog, the account-change screen, the
 * phone-check screen and a toast. The request field carries gift and info-window data from the
 * background step to the result step.
 */
package com.cloud.reader.zone.session.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.zone.account.ChangeAccountActivity;
import com.cloud.reader.zone.account.CheckPhoneNumberActivity;
import com.cloud.reader.zone.session.LoginRequest;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.protocol.binary.LoginMsg;

import java.util.Map;

public class LoginUiTask extends AsyncTask<String, Integer, LoginResult> {
    /**
     * Used on the background thread as a Context and on the main thread for UI calls.
     */
    private BaseActivity activity;
    private boolean showWaiting;
    private UserInfo2 account;
    private LoginRequest request;
    /**
     * When true, a failed login resets the session to null.
     */
    private boolean clearSessionOnFail = false;
    private Intent resultIntent = null;
    /**
     * Nothing here sets this to false, so every successful login finishes the activity.
     */
    private boolean finishOnSuccess = true;
    /**
     * Passed to loginByPassword as the SMS-login flag, and it gates the CheckPhoneNumberActivity
     * callbacks. It stays false for the constructors that do not take it.
     */
    private boolean isPhoneCheck;

    private boolean useThirdPartyLogin = false;
    private Map<String, String> thirdPartyParams;

    public LoginUiTask(BaseActivity activity, boolean showWaiting,
            UserInfo2 account, boolean clearSessionOnFail,
            Intent resultIntent) {
        this.activity = activity;
        this.showWaiting = showWaiting;
        this.account = account;
        this.clearSessionOnFail = clearSessionOnFail;
        this.resultIntent = resultIntent;
    }

    public LoginUiTask(BaseActivity activity, boolean showWaiting,
            UserInfo2 account, boolean clearSessionOnFail,
            Intent resultIntent, boolean isPhoneCheck) {
        this.activity = activity;
        this.showWaiting = showWaiting;
        this.account = account;
        this.clearSessionOnFail = clearSessionOnFail;
        this.resultIntent = resultIntent;
        this.isPhoneCheck = isPhoneCheck;
    }

    /**
     * Third-party mode is used only if the flag is set and the map is non-empty. Otherwise doLogin
     * falls back to password login with account.
     */
    public LoginUiTask(BaseActivity activity, boolean showWaiting,
            UserInfo2 account, boolean clearSessionOnFail,
            Intent resultIntent, boolean useThirdPartyLogin,
            Map<String, String> thirdPartyParams) {
        this(activity, showWaiting, account, clearSessionOnFail, resultIntent);
        this.useThirdPartyLogin = useThirdPartyLogin;
        this.thirdPartyParams = thirdPartyParams;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (showWaiting) {
            activity.showWaiting(0);
        }
    }

    @Override
    protected LoginResult doInBackground(String... params) {
        return doLogin(params);
    }

    protected LoginResult doLogin(String[] params) {
        // Kept in a field so onLoginResult can read giftCoinMessage and showInfoWindow from the
        // same instance after the request.
        request = new LoginRequest(activity);

        // 登录操作后的返回码
        LoginResult result = new LoginResult();
        result.setCode(3); // ACTION_CANCEL
        try {
            int loginResult = 0;// 保存登录操作后的返回码
            if (useThirdPartyLogin && thirdPartyParams != null && thirdPartyParams.size() > 0) {
                loginResult = request.loginByThirdParty(account, thirdPartyParams );
            } else {
                loginResult = request.loginByPassword(account, isPhoneCheck);
            }

            Logger.debug("$$ Login: operateCode: " + loginResult);
            if( loginResult == 0 && request.getSessionId() != null ) {
                LoginUtils.saveAccount(account, activity);
                SessionManager.setSession( request.getSessionId(), account);

                result.setCode(1); // ACTION_SUCCESS
                visitScoreUrl(LoginRequest.getScoreUrl());
            } else {
                result.setCode(2); // ACTION_UNKNOW
                // The message copies the LoginMsg text so the toast and screen callbacks can show
                // it. It is null when no error was recorded.
                result.setMessage(request.getLastError() == null ? null : request.getLastError().getErrorMessage());
                result.setLoginMsg(request.getLastError());
            }
        } catch (Exception e) {
            // An exception leaves the message and LoginMsg null, so the toast case shows the
            // default login-failed text.
            Logger.error(e);
            // 其他错误
            result.setCode(2); // ACTION_UNKNOW
        }
        return result;
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        onLoginResult(result);
    }

    protected void onLoginResult(LoginResult result) {
        super.onPostExecute(result);

        Logger.debug("$$ Login: onPostExecute: " + result.getCode());

        // Each branch hides the waiting indicator once and clears showWaiting, so a later call
        // does not hide it again.
        if (result.getCode() == 3) { // ACTION_CANCEL
            if (showWaiting) {
                showWaiting = false;
                activity.hideWaiting();
                Logger.debug("$$ Login: hideWaiting!");
            }

            ToastUtil.showResWithGravity(R.string.session_message_loginFail, Gravity.CENTER, Toast.LENGTH_LONG);
            Logger.debug("$$ Login: return: ACTION_CANCEL");
        } else if (result.getCode() == 1) { // ACTION_SUCCESS
            if (showWaiting) {
                showWaiting = false;
                activity.hideWaiting();
                Logger.debug("$$ Login: hideWaiting!");
            }

            // 通知界面的登录成
            EventBus.sendEvent(activity, "ACTION_SESSION_CHANGED", null, true);

            // finish runs before the ChangeAccountActivity and CheckPhoneNumberActivity callbacks,
            // so those callbacks act on an activity that is already finishing.
            if (finishOnSuccess) {
                activity.setResult(BaseActivity.RESULT_OK, resultIntent);
                activity.finish();
            }

            if (activity instanceof ChangeAccountActivity) {
                ChangeAccountActivity changeAccountActivity = (ChangeAccountActivity) activity;
                changeAccountActivity.changeSuccess();
            }

            if (isPhoneCheck && request != null
                    && activity instanceof CheckPhoneNumberActivity) {
                ((CheckPhoneNumberActivity) activity).doResult(true,
                        request.getGiftCoinMessage(), result.getMessage(),
                        request.isShowInfoWindow());
            }

            // 记录统计
            LoaderFacade.setUserInfo(account.getUserId(),account.getNickname());
            Logger.debug("$$ Login: return: ACTION_SUCCESS");
        } else { // ACTION_UNKNOW
            if (showWaiting) {
                showWaiting = false;
                activity.hideWaiting();
                Logger.debug("$$ Login: hideWaiting!");
            }

            if (clearSessionOnFail) {
                // 清空登录信息
                SessionManager.setSession(null, null);
            }

            LoginMsg loginMsg = result.getLoginMsg();
            // Server error code 1 takes priority and shows a dialog whose confirm button reopens
            // login. The screen-specific handlers and the toast are used only otherwise.
            if (loginMsg != null
                    && loginMsg.getErrorCode() == 1) {
                LoginDialogs.showLoginError(activity,
                        loginMsg.getErrorMessage(), null);
            } else if (activity instanceof ChangeAccountActivity) {
                ChangeAccountActivity changeAccountActivity = (ChangeAccountActivity) activity;
                changeAccountActivity.changeFail(result.getMessage());
            } else if (isPhoneCheck && request != null
                    && activity instanceof CheckPhoneNumberActivity) {
                ((CheckPhoneNumberActivity) activity).doResult(false,
                        request.getGiftCoinMessage(), result.getMessage(),
                        request.isShowInfoWindow());
            } else {
                // 返回操作结果消息
                String defaultMsg = activity.getResources().getString(
                        R.string.session_message_loginFail);
                // 17 and 1 are the same values as Gravity.CENTER and Toast.LENGTH_LONG in the
                // other toast call.
                ToastUtil.showTextWithGravity((result.getMessage() != null) ? result
                        .getMessage() : defaultMsg, 17, 1);

                Logger.debug("$$ Login: return: ACTION_UNKNOW");
            }
        }
    }

    /**
     * Fetches the score URL with cookies enabled, then turns cookies off and sleeps one second on
     * the calling thread. An empty or null URL does nothing.
     */
    public static void visitScoreUrl(String scoreUrl) {
        if (!TextUtils.isEmpty(scoreUrl)) {
            Logger.debug("$$ Login: 访问1001接口.");

            // Cookies are enabled only for the duration of this one fetch.
            DownloadFactory.setCookieEnabled(true);

            DownloadUtils.getHttpRequest().fetchBytes(scoreUrl, -1, null);

            DownloadFactory.setCookieEnabled(false);

            Logger.debug("$$ Login: 1001 ok");

            try {
                // The one-second pause delays the caller's success handling. An interruption is
                // only logged.
                Thread.sleep(1000);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }
}
