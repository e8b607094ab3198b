/*
 * Runs a caller's action only once a logged-in session is available, and logs in first when
 * needed. requireLogin checks the network, then the loaded session, and otherwise does a blocking
 * LoginTask.login inside the runnable handed to the host's showWaiting. The result goes back to
 * the UI thread through runOnUiThread because the callbacks touch views, and each outcome is
 * reported to the LoginCallback.
 */
package com.cloud.reader.zone.account;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.login.LoginDialogs;
import com.cloud.reader.zone.session.login.LoginResult;
import com.cloud.reader.zone.session.login.LoginTask;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.protocol.binary.LoginMsg;

public class LoginGate {

	private static volatile LoginGate instance;
	
	public static LoginGate getInstance() {
		if (instance == null) {
			instance = new LoginGate();
		}
		return instance;
	}
	
	public synchronized void requireLogin(final Activity activity, final LoginCallback callback) {
		requireLogin(activity, false, callback);
	}
	
	/**
	 * Returns silently on a null activity or callback. ignoreCache forces a fresh login even when
	 * a session is loaded. A host that is not a BaseActivity and has no usable session only gets
	 * an error logged, and the callback is never called.
	 */
	public synchronized void requireLogin(final Activity activity, final boolean ignoreCache, final LoginCallback callback) {
		if (activity == null || callback == null) {
			return;
		}
		
		// 首先确保网络是否正常
		if (!DownloadUtils.isNetworkConnected()) {
			callback.showNetError(true);
			return;
		}
		
		// 登录态是否可用
		if (SessionManager.ensureUserLoaded() && !ignoreCache) {
			callback.onSessionReady();
		} else if (activity instanceof BaseActivity) {
			// 进行后台登录
			((BaseActivity) activity).showWaiting(new Runnable() {
				@Override
				public void run() {
					final LoginResult result = LoginTask.login(activity, false);
					// 回调会操作界面，结果回到主线程处理
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoginTask.handleResult(activity, result, new com.cloud.reader.home.login.LoginListener() {
								@Override
								public void onLogin(LoginMsg loginMsg) {
									//进行帐号登录
									if(loginMsg != null && loginMsg.getErrorCode() == 1){
										callback.showNetError(false);
										LoginDialogs.showLoginError(activity, loginMsg.getErrorMessage(), callback);
									}else{
										callback.showNetError(true);
									}
								}
						
								@Override
								public void onLogout() {
									// 登录成功让所有监听者都得到session的改变消息
									EventBus.sendEvent(activity, "ACTION_SESSION_CHANGED", null, true);
									callback.onSessionReady();
								}
							});
						}
					});
				}
			});
		} else {
			Logger.error("the activity is not instanceof BaseActivity!");
		}
	}
	
	/**
	 * showNetError toasts the generic network message only when passed true, and subclasses may
	 * override it; onSessionReady is the action to run once logged in.
	 */
	public static abstract class LoginCallback {
		
		public void showNetError(boolean show) {
			if (show) {
				ToastUtil.showResWithGravity(R.string.current_net_suck, Gravity.CENTER, Toast.LENGTH_SHORT);
			}
		}
		
		public abstract void onSessionReady();
	}
}
