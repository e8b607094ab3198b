/*
 * Runs a login off the main thread and hands the LoginResult to a LoginListener. The static login
 * method chooses third-party or password login, saves the account and sets the session on success,
 * and returns code 1 or 2. handleResult then routes the code to the listener and records the user
 * for statistics. Both static methods are synchronized on the class, so calls to them never
 * overlap.
 */
package com.cloud.reader.zone.session.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cloud.logging.Logger;
import com.cloud.reader.home.login.LoginListener;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.login.ThirdLoginHelper;
import com.cloud.reader.zone.session.LoginRequest;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;

import java.util.Map;

public class LoginTask extends AsyncTask<String, Integer, LoginResult> {
	private Context context;
	private LoginListener callback = null;

	public LoginTask(Context context, LoginListener callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected LoginResult doInBackground(String... params) {
		return runLogin(params);
	}

	protected LoginResult runLogin(String[] params) {
		return login(context, false);
    }

    /**
     * With isOAuth true, third-party data and stored accounts are both ignored. A blank account
     * with login type 5 is used, so the password request sends an empty username.
     */
    public synchronized static LoginResult login(Context context, boolean isOAuth) {
    	boolean isThirdLogin = false;
    	if( isOAuth == false && ThirdLoginHelper.getInstance().isThirdLogin() ) {
    		isThirdLogin = true;
    	}

    	UserInfo2 account = null;
    	Map<String, String> thirdLoginParams = null;
		if( isThirdLogin ) {
			account = new UserInfo2();
			thirdLoginParams = ThirdLoginHelper.getInstance().loadLoginInfo(context);
		} else {
			account = isOAuth ? null : LoginUtils.getActiveAccount(context);
			if( account == null ) {
				account = new UserInfo2();
			}
			// 默认登录类型
			account.setLoginType(5);
		}

		// 返回的编码
		int code = 3;
		LoginResult result = new LoginResult();
		result.setCode(code);
		if( account != null ) {
			LoginRequest loginRequest = new LoginRequest(context);
			// 消息获取数据
			Message msg = new Message();
			Bundle b = new Bundle();
			msg.setData(b);
			try {
				int operateCode = -1;
				if( isThirdLogin
						&& thirdLoginParams != null && thirdLoginParams.size() > 0) {
					operateCode = loginRequest.loginByThirdParty(account, thirdLoginParams);
				} else {
					operateCode = loginRequest.loginByPassword(account, false);
				}

				if( operateCode == 0 && loginRequest.getSessionId()!=null ) {
					LoginUtils.saveAccount(account, context);
					SessionManager.setSession(loginRequest.getSessionId(), account);
					code = 1;
					LoginUiTask.visitScoreUrl( LoginRequest.getScoreUrl() );
				}else{
					code = 2;
					result.setLoginMsg(loginRequest.getLastError());
				}
			} catch (Exception e) {
				// Only the exception text is logged, and the result carries no LoginMsg.
				Logger.error(e.toString());
				code = 2;
			}
		}
		result.setCode(code);
		return result;
	}

	public synchronized static void handleResult(Context context, LoginResult result,
			LoginListener callback) {
		int code = result.getCode();
		// Cancel and failure both pass the LoginMsg, which may be null, to onLogin. Success
		// reaches the listener through onLogout instead.
		if( code == 3 ) { // ACTION_CANCEL
			if( callback != null ) {
				callback.onLogin(result.getLoginMsg());
			}
		} else if (code == 1) { // ACTION_SUCCESS
			// 通知界面的登录成功
			if( callback != null ) {
				callback.onLogout();
			}

			// 记录统计
			UserInfo2 userInfo2 = SessionManager.getCurrentUser();
			// Statistics are recorded only when SessionManager has a current user.
			if (userInfo2 != null) {
				LoaderFacade.setUserInfo(userInfo2.getUserId(),userInfo2.getNickname());
			}
		} else { // ACTION_UNKNOW
			if( callback != null ) {
				callback.onLogin(result.getLoginMsg());
			}
		}
	}

	@Override
	protected void onPostExecute(LoginResult result) {
		super.onPostExecute(result);
		// onPostExecute runs on the main thread, so the listener is called there.
		handleResult(context, result, callback);
	}
}
