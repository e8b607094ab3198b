/*
 * Sends the account login request to the reader API and turns the LoginData reply into state the
 * caller reads afterwards. loginByPassword puts the credentials in the query string of a
 * synchronous request. loginByThirdParty sends the same base query with the third-party fields in
 * a multipart POST body. Both store the reply's session id, copy a successful reply into the
 * caller's UserInfo2 through applyLoginData, and record a LoginMsg on a failed state or errorCode
 * 1. Callers therefore read getSessionId and getLastError from the same instance after a login
 * call.
 */
package com.cloud.reader.zone.session;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.cloud.logging.Crypto;
import com.cloud.logging.Logger;
import com.cloud.logging.UrlEncoder;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.http.MultipartEncoder;
import com.cloud.reader.http.MultipartEncoder.MultipartPart;
import com.cloud.reader.login.ThirdLoginHelper;
import com.cloud.reader.push.PushBindManager;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.DeviceIdUtils;
import com.sdk.net.http.api.error.DataParseException;
import com.sdk.net.http.api.error.NetworkRequestException;
import com.sdk.net.http.api.error.ServerResponseException;
import com.obnoren.protocol.binary.LoginData;
import com.obnoren.protocol.binary.LoginMsg;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class LoginRequest {

    /**
     * Set only when a reply has a failed state or errorCode 1, and never cleared. It stays null
     * when no reply arrives or the call throws.
     */
    private LoginMsg lastError;

	/**
	 * These two fields are set only by a successful password login.
	 */
	private boolean showInfoWindow;
	private String giftCoinMessage;
	private String mobileKey = "00000000";
	/**
	 * Null until a reply arrives. A success-state reply stores its sessionId here; a reply in any
	 * other state stores its errMsg.
	 */
	private String sessionId = null;
	private String imsi;

	public LoginRequest(Context context) {
		this.mobileKey = DeviceIdUtils.getDeviceId();
		this.imsi = DeviceIdUtils.getSubscriberId2();
	}

	/**
	 * Returns the input unchanged when flag is 1, when it is null or empty, when it has 128 or
	 * more characters, or when encryption throws. For example, flag 0 with a 6-character password
	 * returns the Crypto output.
	 */
	private String encryptPassword(String password, int flag) {
		if (flag == 1 || TextUtils.isEmpty(password)) {
			return password;
		}

		if (password.length() >= 128) {
			return password;
		}

		try {
			Crypto crypto = Crypto.getInstance();
			return crypto.encrypt("YOUR_ENCRYPTION_KEY", password);
		} catch (Exception e) {
			Logger.error(e);
		}
		return password;
	}

	/**
	 * Marks the user as logged in, with auto-login, remember and flag all set to 1, then copies
	 * the identity, token and session fields from the reply. Does nothing if either argument is
	 * null.
	 */
	private void applyLoginData(UserInfo2 user, LoginData loginData) {
		if( user != null && loginData != null ) {
            user.setAutoLogin(1);
            user.setFlag(1);
            user.setPasswordSet(loginData.hassetpsw);
            user.setLogin(1);
            user.setLoginToken(loginData.loginToken);
            user.setMobilePhone(loginData.mobilephone);
            user.setNickname(loginData.nickName);
            user.setRemember(1);
            user.setUserId(loginData.newuserName);
            user.setAccountType(loginData.accountType);
            user.setSessionId(loginData.sessionId);
            user.setToken(loginData.token);
            user.setAccount91(loginData.account91);
		}
	}

	/**
	 * 调用Login接口进行登录
	 * 
	 * @param user
	 *            登录的账号
	 * @param isPhoneCheck
	 *            是否短信登录
	 * @return 成功返回0，失败返回-1
	 */
	public int loginByPassword(UserInfo2 user, boolean isPhoneCheck) throws IOException, DataParseException, ServerResponseException, NetworkRequestException {
		// Refreshed first because screenResolution is read into the URL below.
		ApplicationInit.updateScreenResolution();

		StringBuffer loginUrl = new StringBuffer();
		loginUrl.append("https://api.reader.example/");

		// Encrypted before the URL is built. The user's flag decides the outcome, so a flag of 1
		// sends the stored value as is.
		String password = this.encryptPassword(user.getPassword(), user.getFlag());

		NdDataHandler dataHandler = null;
		loginUrl.append("Service/Api.ashx?mt=4&act=6011");
		loginUrl.append("&username=");

		// An empty user id leaves username blank and forces login type 5, which is then sent as
		// logintype.
		if( !TextUtils.isEmpty(user.getUserId()) ) {
			loginUrl.append(UrlEncoder.encode(user.getUserId().toLowerCase(Locale.getDefault()), "utf-8"));
		} else { // 默认登录
			user.setLoginType(5);
		}

		loginUrl.append("&password=");
		// 有token时用token代替密码
		if(TextUtils.isEmpty(user.getToken())){
			if (!TextUtils.isEmpty(password)) {
				loginUrl.append(UrlEncoder.encode(password, "utf-8"));
			}
		} else {
			// With a token, the password value stays empty and the token follows as its own
			// parameter.
			loginUrl.append("&token=");
			loginUrl.append(UrlEncoder.encode(user.getToken(), "utf-8"));
		}

		loginUrl.append("&mobilekey=");
		loginUrl.append(this.mobileKey);
		loginUrl.append("&sessionid=");
		loginUrl.append("&pid=");
		loginUrl.append(1);

		loginUrl.append("&ver=");
		loginUrl.append(48);
		loginUrl.append("&clientver=");
		loginUrl.append(ApplicationInit.appVersion);

		loginUrl.append("&chl=");
		loginUrl.append(ApplicationInit.channelId);

		loginUrl.append("&resolution=");
		loginUrl.append(ApplicationInit.screenResolution);

		loginUrl.append("&logintype=");
		loginUrl.append(user.getLoginType());

		loginUrl.append("&issmslogin=");
		loginUrl.append( isPhoneCheck ? 1 : 0 );

		if (null != imsi) {
			loginUrl.append("&imsi=") ;
			loginUrl.append(imsi) ;
		}

		// Appended as is, with no separator added here.
		loginUrl.append(PushBindManager.getBindInfo());

		int ret = -1;
		// requestSync returns the parsed reply directly. A null reply leaves ret at -1 and changes
		// neither sessionId nor lastError.
		dataHandler = new NdDataHandler(Looper.getMainLooper());
		LoginData data = dataHandler.requestSync(RequestType.ACT, 7001, loginUrl.toString(), LoginData.class);
		if (null != data) {
			this.sessionId = data.sessionId;

			// Cases: a success state with errorCode 0 gives 0. errorCode 1 records the error and
			// gives -1. Any other errorCode gives -1 and leaves lastError unchanged. A failed
			// state records resultState and errMsg.
			if (data.resultState == ProtocolStatus.RESULT_SUCCSSED) {
				// ErrorCode：0 登录成功
				if (data.errorCode == 0) {
					applyLoginData(user, data);
					// 当通过帐号登录成功后，清空保存的第三方信息
					ThirdLoginHelper.getInstance().saveLoginType(false);
					ret = 0;
					showInfoWindow = data.showInfoWindow;
					giftCoinMessage = data.giftCoinMessage;
				} else if (data.errorCode == 1) {
					lastError = new LoginMsg(data.errorCode, data.errorMessage);
					ret = -1;
				}
			} else {
				lastError = new LoginMsg(data.resultState, data.errMsg);
				sessionId = data.errMsg;
				ret = -1;
			}
		}

		return ret;
	}

	public int loginByThirdParty(UserInfo2 user, Map<String, String> loginInfo) throws IOException, DataParseException, ServerResponseException, NetworkRequestException {
		ApplicationInit.updateScreenResolution();

		// A null or empty map returns -1 before any request is sent, leaving earlier state
		// untouched.
		if (loginInfo == null || loginInfo.size() == 0) {
			return -1;
		}

		StringBuffer loginUrl = new StringBuffer();
		loginUrl.append("http://api.reader.example/");

		NdDataHandler dataHandler = null;
		loginUrl.append("Service/Api.ashx?mt=4&act=6011");
		loginUrl.append("&mobilekey=");
		loginUrl.append(this.mobileKey);
		loginUrl.append("&sessionid=");
		loginUrl.append("&pid=");
		loginUrl.append(1);

		loginUrl.append("&ver=");
		loginUrl.append(48);
		loginUrl.append("&clientver=");
		loginUrl.append(ApplicationInit.appVersion);

		loginUrl.append("&chl=");
		loginUrl.append(ApplicationInit.channelId);

		loginUrl.append("&resolution=");
		loginUrl.append(ApplicationInit.screenResolution);

		// The stored device id is appended after a bare & with no parameter name added here.
		if( !TextUtils.isEmpty(user.getDeviceId()) ){
			loginUrl.append("&");
			loginUrl.append(user.getDeviceId());
		}
		if (null != imsi) {
			loginUrl.append("&imsi=");
			loginUrl.append(imsi);
		}

		loginUrl.append(PushBindManager.getBindInfo());

		byte[] body;
		try {
			// Values are read by upper-case keys. Username, nickname and avatar address are
			// URL-encoded; the rest go in raw. Any exception here is logged and returns -1 without
			// sending a request.
			body = MultipartEncoder.buildMultipartBody(
					new MultipartPart("logintype", loginInfo.get("LOGINTYPE")), // 第三方登录类型
					new MultipartPart("thirduid", loginInfo.get("UID")),
					new MultipartPart("thirdusername", UrlEncoder.encode(loginInfo.get("USERNAME"), "utf-8")),
					new MultipartPart("thirdnickname", UrlEncoder.encode(loginInfo.get("NICKNAME"), "utf-8")),
					new MultipartPart("thirdtoken", loginInfo.get("ACCESSTOKEN")),
					new MultipartPart("thirdsexy", loginInfo.get("SEXY")),
					new MultipartPart("thirdheaderimg", UrlEncoder.encode(loginInfo.get("HEADERIMG"), "utf-8")), // 用户头像地址
					new MultipartPart("thirdunionid", loginInfo.get("UNIONID"))
					);
		} catch (Exception e) {
			Logger.error(e);
			return -1;
		}

		int ret = -1;
		dataHandler = new NdDataHandler(Looper.getMainLooper());
		// The reply is handled as in the password path, except that showInfoWindow and
		// giftCoinMessage are not updated.
		LoginData data = dataHandler.postData(RequestType.ACT, 7001, loginUrl.toString(),
				LoginData.class, null, null, null, body);
		if (null != data) {
			this.sessionId = data.sessionId;
			if (data.resultState == ProtocolStatus.RESULT_SUCCSSED) {
				if (data.errorCode == 1) {
					lastError = new LoginMsg(data.errorCode, data.errorMessage);
					ret = -1;
				} else if (data.errorCode == 0) {
					applyLoginData(user, data);
					ThirdLoginHelper.getInstance().saveLoginType(false);
					ret = 0;
				}
			} else {
				lastError = new LoginMsg(data.resultState, data.errMsg);
				sessionId = data.errMsg;
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Static: the session id comes from AppUtils.getDefaultSessionId at call time, not from any
	 * instance's sessionId.
	 */
	public static String getScoreUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("http://score.reader.example/");
		sb.append("Service/ScoreDataService.aspx?qt=1001");
		sb.append("&sid=");
		sb.append(AppUtils.getDefaultSessionId());
		sb.append("&mt=");
		sb.append(4);
		return sb.toString();
	}

	public String getSessionId() {
		return this.sessionId;
	}
	public boolean isShowInfoWindow() {
		return showInfoWindow;
	}

	public String getGiftCoinMessage() {
		return giftCoinMessage;
	}

    public LoginMsg getLastError() {
        return lastError;
    }

}
