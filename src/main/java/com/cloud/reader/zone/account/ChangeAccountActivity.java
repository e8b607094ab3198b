/*
 * Lets the user sign in with account and password, switch to SMS login, or authorize through QQ or
 * WeChat. initView wires every control, and textWatcher enables the login button only while both
 * fields hold text. The password path fills a UserInfo2 and runs LoginUiTask. The third-party path
 * keeps one SnsLogin, passes activity results to it, and logs it out when it is replaced or the
 * screen is destroyed. Back, from the toolbar or finishSpecify, hides the keyboard and finishes
 * 200 ms later through the handler.
 */
package com.cloud.reader.zone.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.login.ThirdLoginHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.UserInfo2;
import com.cloud.reader.zone.session.login.LoginUiTask;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.sns.SnsLogin;
import com.obnoren.sns.wechat.WechatSdkHelper;

import java.util.Map;

/**
 * 登录/更换帐户：帐号密码登录、短信登录（InputPhoneNumberActivity）和第三方（QQ、微信）登录。
 * 登录由 LoginUiTask 完成，结果回到 changeSuccess / changeFail。
 */
public class ChangeAccountActivity extends BaseActivity {

	/**
	 * What the message that handler turns into finish().
	 */
	private final static int FINISH = 1;

	/** 第三方登录类型（登录接口的 logintype） */
	private static final int LOGIN_TYPE_QQ = 1;
	private static final int LOGIN_TYPE_WECHAT = 2;

	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	/** 密码帐号的登录记录（LoginUtils.getAccountNames 的类型） */
	private static final int ACCOUNT_NAME_TYPE = 0;

	private AutoCompleteTextView etAccount;
	private EditText etPassword;
	private View login;

	/**
	 * At most one third-party login at a time; each new attempt replaces it.
	 */
	private SnsLogin snsLogin;

	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goBack();
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login:
				AppUtils.hideKeyboard(etPassword);
				login();
				break;
			case R.id.sms_login:
				AppUtils.hideKeyboard(etAccount);
				Intent intent = new Intent(ChangeAccountActivity.this, InputPhoneNumberActivity.class);
				intent.putExtra("checktype", "0");
				startActivity(intent);
				break;
			case R.id.qq_login:
				startThirdLogin(LOGIN_TYPE_QQ);
				break;
			case R.id.wechat_login:
				startThirdLogin(LOGIN_TYPE_WECHAT);
				break;
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable edit) {
			// Both fields carry this watcher, so an edit to either one re-evaluates the button.
			login.setEnabled(!TextUtils.isEmpty(etAccount.getText()) && !TextUtils.isEmpty(etPassword.getText()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_account);
		initView();
	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);

		login = findViewById(R.id.login);
		login.setOnClickListener(onClickListener);
		// Starts disabled; the watcher enables it once both fields have text.
		login.setEnabled(false);

		etAccount = (AutoCompleteTextView) findViewById(R.id.input_account);
		// The dropdown suggests accounts used before for password login.
		etAccount.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				LoginUtils.getAccountNames(this, ACCOUNT_NAME_TYPE)));
		etAccount.addTextChangedListener(textWatcher);
		etPassword = (EditText) findViewById(R.id.input_password);
		etPassword.addTextChangedListener(textWatcher);

		findViewById(R.id.sms_login).setOnClickListener(onClickListener);
		findViewById(R.id.qq_login).setOnClickListener(onClickListener);
		findViewById(R.id.wechat_login).setOnClickListener(onClickListener);

		// A tap on the empty panel hides the keyboard and clears focus from both fields.
		findViewById(R.id.panel_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(etAccount);
				etAccount.clearFocus();
				AppUtils.hideKeyboard(etPassword);
				etPassword.clearFocus();
			}
		});
	}

	/** 帐号密码登录，密码由 LoginRequest 加密（flag 0） */
	private void login() {
		// The account is trimmed but the password is not, so spaces count toward its length.
		String account = etAccount.getText().toString().trim();
		String password = etPassword.getText().toString();
		if (TextUtils.isEmpty(account)) {
			etAccount.requestFocus();
			return;
		}
		// Example: "abc12" has 5 characters, so it shows the limit toast and no request is sent.
		if (password.length() < 6) {
			ToastUtil.showResWithGravity(R.string.session_message_password_limit_alert, Gravity.CENTER, Toast.LENGTH_SHORT);
			etPassword.requestFocus();
			return;
		}

		UserInfo2 userInfo = new UserInfo2();
		userInfo.setUserId(account);
		// 记入登录记录
		userInfo.setLastUpdateTime(account);
		userInfo.setSyncStatus(ACCOUNT_NAME_TYPE);
		userInfo.setPassword(password);
		userInfo.setFlag(0);
		userInfo.setAutoLogin(1);
		userInfo.setRemember(1);
		userInfo.setLogin(1);
		new LoginUiTask(this, true, userInfo, false, null).execute();
	}

	/** 第三方授权，取得用户信息后用 ThirdLoginHelper 登录 */
	private void startThirdLogin(final int type) {
		// The earlier attempt is logged out first so its callbacks cannot mix with the new one.
		if (snsLogin != null) {
			snsLogin.logout();
			snsLogin = null;
		}
		if (type == LOGIN_TYPE_WECHAT) {
			// Without a supported WeChat app, the attempt fails at once and no SnsLogin is
			// created.
			if (!WechatSdkHelper.isWxAppSupported(this, WECHAT_APP_ID)) {
				ThirdLoginHelper.getInstance().onLoginFailed(this);
				return;
			}
			snsLogin = SnsLogin.createWechatLogin(this, WECHAT_APP_ID, WECHAT_APP_SECRET);
		} else {
			snsLogin = SnsLogin.createQqLogin(this, QQ_APP_ID);
		}
		snsLogin.setListener(new SnsLogin.LoginListener() {
			@Override
			public void onSuccess() {
				// 已授权，等用户信息
				showWaiting(0);
			}

			@Override
			public void onUserInfo(String accessToken, SnsLogin.UserInfo2 userInfo) {
				// Hides the waiting shown in onSuccess; the token and profile then go to the
				// server login.
				hideWaiting();
				Map<String, String> params = ThirdLoginHelper.getInstance().buildLoginParams(type, accessToken, userInfo);
				ThirdLoginHelper.getInstance().startLoginTask(ChangeAccountActivity.this, params, null);
			}

			@Override
			public void onError() {
				ThirdLoginHelper.getInstance().onLoginFailed(ChangeAccountActivity.this);
			}
		});
		snsLogin.start();
	}

	/** LoginUiTask：登录成功（本页已关闭） */
	public void changeSuccess() {
		AppUtils.hideKeyboard(etPassword);
		// 改变帐户之后，重新加载页面
		EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);
		ToastUtil.showResWithGravity(R.string.change_account_success, Gravity.CENTER, Toast.LENGTH_SHORT);
	}

	/** LoginUiTask：登录失败 */
	public void changeFail(String message) {
		if (!TextUtils.isEmpty(message)) {
			ToastUtil.showTextWithGravity(message, Gravity.CENTER, Toast.LENGTH_SHORT);
		} else {
			ToastUtil.showResWithGravity(R.string.session_message_loginFail, Gravity.CENTER, Toast.LENGTH_SHORT);
		}
		// The password is cleared and focused so the user can retype it.
		etPassword.setText("");
		etPassword.requestFocus();
	}

	private void goBack() {
		AppUtils.hideKeyboard(etAccount);
		AppUtils.hideKeyboard(etPassword);
		// finish runs 200 ms later, after the keyboard hide requests have been issued.
		handler.sendEmptyMessageDelayed(FINISH, 200);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FINISH:
				finish();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected boolean finishSpecify() {
		// Back goes through the same delayed finish; returning true reports it as handled.
		goBack();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is offered to the active third-party login first; only results it does not
		// handle reach the base class.
		if (snsLogin == null || !snsLogin.handleResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Logs out any third-party login still active so it outlives no screen.
		if (snsLogin != null) {
			snsLogin.logout();
			snsLogin = null;
		}
		super.onDestroy();
	}
}
