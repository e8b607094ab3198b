/*
 * Stores and rebuilds third-party (SNS) login data and passes it to the login task. A boolean flag
 * in the THIRD_LOGIN_INFO preferences records whether the last login was third-party. The
 * parameter map itself is persisted separately through AppUtils under the same name.
 * buildLoginParams turns an SNS user profile into that map, which callers can save with
 * saveLoginInfo and pass to startLoginTask. onLoginFailed clears the waiting UI and shows a toast,
 * and one shared instance is reached through getInstance.
 */
package com.cloud.reader.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.session.UserInfo2;
import com.cloud.reader.zone.session.login.LoginUiTask;
import com.toutiao.reader.R;
import com.obnoren.sns.SnsLogin;

import java.util.HashMap;
import java.util.Map;

public class ThirdLoginHelper {
	
	private ThirdLoginHelper() {
		super();
	}
	
	public boolean isThirdLogin() {
		return ApplicationInit.appContext.getSharedPreferences("THIRD_LOGIN_INFO", 
				Context.MODE_PRIVATE).getBoolean("LOGINTYPE", false);
	}
	
	public void saveLoginType(boolean isThirdLogin) {
		// commit() writes synchronously, so the flag is already on disk when this method returns.
		ApplicationInit.appContext.getSharedPreferences("THIRD_LOGIN_INFO", 
				Context.MODE_PRIVATE).edit().putBoolean("LOGINTYPE", isThirdLogin).commit();
	}
	
	public Map<String, String> loadLoginInfo(Context context) {
		Object obj = AppUtils.loadObject("THIRD_LOGIN_INFO");
		// Only a stored Map is returned; anything else, or nothing stored, gives null. The cast is
		// unchecked, so key and value types are not verified here, and a non-String entry would
		// only fail where it is read.
		if (obj != null && obj instanceof Map<?, ?>) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) obj;
				return map;
			} catch (Exception e) {
				Logger.debug(e);
			}
		}
		return null;
	}
	
	public void saveLoginInfo(Context context, Map<String, String> paramsMap) {
		AppUtils.saveObject(paramsMap, "THIRD_LOGIN_INFO");
	}
	
	public void startLoginTask(BaseActivity ba, Map<String, String> map, UserInfo2 userInfo) {
		Intent intent = new Intent();
		// Copies the auto-scroll and auto-playbook flags from the intent that started the activity
		// into the intent given to LoginUiTask; both default to false. A null userInfo is replaced
		// by an empty UserInfo2.
		Intent reqIntent = ba.getIntent();
		if (reqIntent != null) {
			intent.putExtra("key_auto_scroll", reqIntent.getBooleanExtra("key_auto_scroll", false));
			intent.putExtra("key_auto_playbook", reqIntent.getBooleanExtra("key_auto_playbook", false));
		}
		new LoginUiTask(ba, true, (userInfo == null ? new UserInfo2() : userInfo), false, intent, true, map).execute();
	}
	
	public Map<String, String> buildLoginParams(int type, String accessToken, SnsLogin.UserInfo2 userInfo) {
		return buildParamMap(type, accessToken, userInfo.getOpenId(), 
				userInfo.getNickname(), userInfo.getGender(), userInfo.getAvatarUrl(), userInfo.getUnionId());
	}
	
	private Map<String, String> buildParamMap(int type, String accessToken, 
			String openId, String nickname, String gender, String iconUrl, String unionId) {
		// The openId is stored twice, as UID and as USERNAME. A null or empty unionId is stored as
		// an empty string, while the other profile values go in as given, null included.
		Map<String, String> paramsMap = buildBaseParams(type, openId, accessToken);
		paramsMap.put("USERNAME", openId);
		paramsMap.put("NICKNAME", nickname);
		paramsMap.put("SEXY", gender);
		paramsMap.put("HEADERIMG", iconUrl);
		paramsMap.put("UNIONID", (!TextUtils.isEmpty(unionId) ? unionId : ""));
		return paramsMap;
	}
	
	private Map<String, String> buildBaseParams(int type, String openId, String accessToken) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The type is stored as decimal text; for example, 2 becomes "2".
		paramsMap.put("LOGINTYPE", "" + type);
		paramsMap.put("UID", openId);
		paramsMap.put("ACCESSTOKEN", accessToken);
		return paramsMap;
	}
	
	public void onLoginFailed(Activity activity) {
		if (activity != null) {
			// Only a BaseActivity has a waiting indicator to hide. The toast is shown for any
			// activity, null included.
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).hideWaiting();
			}
		}
		ToastUtil.showResLong(R.string.session_message_loginFail);
	}
	
	public static ThirdLoginHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * The holder class delays creating the instance until getInstance first loads it, and class
	 * initialisation makes that creation happen once.
	 */
	private static class InstanceHolder {
		private static final ThirdLoginHelper INSTANCE = new ThirdLoginHelper();
	}

}
