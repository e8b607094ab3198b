/*
 * Verifies a phone number with an SMS code the user types, then either binds the number to the
 * current account (checktype "1") or logs in with it. The previous screen passes the number, check
 * type, location id and the result of the first send through the intent, and onCreate feeds that
 * result to operationResult, which either starts the resend countdown or shows an error. Resend
 * and bind requests go through one NdDataHandler, and their callbacks update the same hint views
 * that the countdown timer drives. On success the flow closes related account screens found in
 * ActivityStack and opens the next screen. A back press during a countdown asks for confirmation
 * first.
 */
package com.cloud.reader.zone.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.logging.Crypto;
import com.cloud.logging.Logger;
import com.cloud.logging.UrlEncoder;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookshelf.usergrade.UserCardActivity;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.ActivityStack.ActivityPredicate;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.UserInfo2;
import com.cloud.reader.zone.session.login.LoginUiTask;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.BindingPhoneNumberData;
import com.obnoren.protocol.binary.SendVerificationCodeData;

public class CheckPhoneNumberActivity extends BaseActivity {

	/**
	 * Id of the managed dialog built in onCreateDialog. It shares the value 1 with FINISH, but one
	 * is a dialog id and the other a Handler message code, so they never meet.
	 */
	private static final int DIALOG_CHECK_COUNTDOWN = 1;

	/**
	 * Message codes handled by the Handler at the end of the class.
	 */
	private static final int FINISH = 1;
	private static final int SHOW_KEYBOARD = 2;

	/**校验号码*/
	private String phoneNum;
	/**校验类型*/
	private String checktype;
	/**点击button前按钮返回的状态*/
	private int sendState;
	/**点击button前服务器返回搭建时间*/
	private int nextSendTime;
	/**点击button前，服务器返回文字提示信息*/
	private String message;
	/**错误验证码*/
	private String errorVCode;
	/**
	 * Location id that is forwarded unchanged to the binding request, and back to
	 * InputPhoneNumberActivity when the number is edited.
	 */
	private String bindLocationId;

	private TextView hintPhone;
	private ImageView editPhone;
	private TextView hintCenter;
	private TextView localHint;
	private TextView errorHint;
	private EditText input;
	private View next;
	private View resendCode;
	private View bottomView;
	private View countDownView;
	private View question;

	/**
	 * Current resend timer, replaced on every startCountdown call; cancelCountdown tolerates it
	 * still being null.
	 */
	private CountDown mCountDown;
	/**
	 * Seconds used when the server gives no positive wait time.
	 */
	private static final int COUNT_DOWN_DEFAULT_TIME = 60;

	/**
	 * Shared request helper for resend and binding; it is destroyed and cleared in onDestroy.
	 */
	private NdDataHandler mDataPullover;

	/**
	 * The toolbar back arrow uses the same countdown check as the hardware back key.
	 */
	private OnClickListener mOnNavigationClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doBackCheckCountDown();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_phone);
		initData();
		initView();
		// The first send result comes from the intent. With no extras, sendState defaults to 2, so
		// the screen starts in the error-hint state with resend disabled.
		operationResult(sendState, nextSendTime, message);
	}

	private void initData() {
		Intent intent = getIntent();
		phoneNum = intent.getStringExtra("phoneNumber");
		checktype = intent.getStringExtra("checktype");
		bindLocationId = intent.getStringExtra("bindLocationId");
		// A default of 0 makes operationResult fall back to 60 seconds when the state asks for a
		// countdown.
		nextSendTime = intent.getIntExtra("nextSendTime", 0);
		sendState = intent.getIntExtra("sendState", 2);
		message = intent.getStringExtra("message");

		mDataPullover = new NdDataHandler();
	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);
		hintPhone = (TextView) findViewById(R.id.hint_phone);
		hintPhone.setText(getString(R.string.send_verification_code_hint, phoneNum));
		editPhone = (ImageView) findViewById(R.id.edit_phone);
		editPhone.setOnClickListener(onClickListener);

		countDownView = findViewById(R.id.countdown);
		hintCenter = (TextView) findViewById(R.id.hint_center);
		localHint = (TextView) findViewById(R.id.local_hint);
		errorHint = (TextView) findViewById(R.id.error_hint);
		bottomView = findViewById(R.id.bottom);

		resendCode = findViewById(R.id.resend_code);
		resendCode.setOnClickListener(onClickListener);

		question = findViewById(R.id.question);
		question.setOnClickListener(onClickListener);

		next = findViewById(R.id.next);
		next.setOnClickListener(onClickListener);
		// Stays disabled until the watcher sees a four-character code.
		next.setEnabled(false);

		input = (EditText) findViewById(R.id.input_code);
		input.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditText input = (EditText) findViewById(R.id.input_code);
				String text = input.getText().toString();
				// Next is enabled only for exactly four characters when no code is marked as
				// rejected; any other change clears errorVCode. Example: after "1234" is rejected,
				// deleting a digit clears the mark, and typing back to four characters enables
				// Next again.
				if (!TextUtils.isEmpty(text) && text.length() == 4 && TextUtils.isEmpty(errorVCode)) {
					next.setEnabled(true);
				} else {
					errorVCode = "";
					next.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		// While the finger is down, the enclosing ScrollView is told not to take the gesture, so
		// the field handles its own touch scrolling. Returning false keeps normal EditText
		// handling.
		input.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					ScrollView scroll = (ScrollView) findViewById(R.id.panel_scroll);
					scroll.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					scroll = (ScrollView) findViewById(R.id.panel_scroll);
					scroll.requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});
		// Tapping empty space in the panel dismisses the keyboard and drops focus from the code
		// field.
		findViewById(R.id.panel_content).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AppUtils.hideKeyboard(input);
				input.clearFocus();
			}
		});
	}

	private OnClickListener onClickListener = new OnClickListener(){
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.edit_phone:
				editPhoneNum();
				break;
			case R.id.resend_code:
				resend();
				// Resend stays disabled until a request fails with resend allowed or the countdown
				// finishes, which blocks repeated sends.
				resendCode.setEnabled(false);
				break;
			case R.id.next:
				AppUtils.hideKeyboard(view);
				// checktype "1" means binding; any other value, including null, logs in.
				if ("1".equals(checktype)) {
					try {
						bindingPhone();
					} catch (Exception e) {
						Logger.error(e);
					}
				} else {
					login();
				}
				break;
			case R.id.question:
				Intent intent = new Intent(CheckPhoneNumberActivity.this, ShowInfoBrowserActivity.class);
				// Opens the SMS help page in the in-app browser.
				intent.putExtra("code_visit_url", "http://reader.example/SMSHelp.aspx");
				startActivity(intent);
				break;
			}
		}
	};

	/** 登录*/
	private void login() {
		// Nothing is sent for an empty field, but the countdown is still cancelled below.
		if (input!=null && !TextUtils.isEmpty(input.getText())) {
			// Clears the rejected-code mark before a new attempt; doResult sets it again on
			// failure.
			errorVCode = "";

			String code = input.getText().toString();
			String real_pw = null;
			try {	//加密
				// The typed code is encrypted and sent as the password. An encryption exception is
				// logged and the login still goes ahead.
				real_pw = Crypto.getInstance().encrypt("n7=7=7d", code);
			} catch (Exception e) {
				Logger.error(e);
			}

			//登录
			UserInfo2 userInfo = new UserInfo2();
			// The phone number serves as the user id for this login.
			userInfo.setUserId(phoneNum);
			userInfo.setLastUpdateTime(phoneNum);
			userInfo.setPassword(real_pw);
			userInfo.setAutoLogin(1);
			userInfo.setRemember(1);
			userInfo.setLogin(1);
			userInfo.setAccountType(5);
			userInfo.setSyncStatus(5);
			// The login runs in LoginUiTask. doResult is public so the outcome can be reported
			// back to this activity.
			new LoginUiTask(this, true, userInfo, false, null, true).execute();
		}

		cancelCountdown();
	}

	//登录
	public void doResult(boolean mofifyState, String giftCoinMessage, String message, boolean newUser){
		// Handles both login and binding outcomes. On failure it shows the server message, or a
		// weak-network text when that is empty. It stores the typed code in errorVCode and
		// disables Next, so together with the watcher the same code cannot be submitted again
		// unchanged.
		if (mofifyState) {	//登录成功
			cancelCountdown();
			LoginUtils.updateAccount(this, null, null, phoneNum);

			// 改变帐户之后，重新加载片面
			EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);

			// Reached only after the timer is cancelled and the account change has been broadcast.
			gotoEditAccount(giftCoinMessage, newUser);

		} else {	//登录失败
			String errorText = TextUtils.isEmpty(message) ? getString(R.string.verification_code_net_weak) : message;
			showErrorHint(errorText, true);
			if (input!=null && !TextUtils.isEmpty(input.getText())) {
				errorVCode = input.getText().toString();
			}
			if (next!=null) {
				next.setEnabled(false);
			}
		}
	}

	/**绑定*/
	private void bindingPhone() throws Exception {
		// Nothing is sent when the field is empty.
		if (input!=null && !TextUtils.isEmpty(input.getText())) {
			errorVCode = "";
			String checkCode = input.getText().toString();

			StringBuffer sb = new StringBuffer("https://reader.example/Service/Api.ashx?act=6014");
			sb.append("&mobilePhone=").append(phoneNum);
			// Only the typed code is URL-encoded; the phone number and location id are appended as
			// they are.
			sb.append("&checkCode=").append(UrlEncoder.encode(checkCode, "utf-8"));
			sb.append("&locationId=").append(bindLocationId);

			// The waiting indicator shown here is hidden in both callbacks.
			showWaiting(0);
			mDataPullover.requestAsync(RequestType.ACT, 7001, UrlUtils.withCommonParams(sb.toString()),
					BindingPhoneNumberData.class, null, null, new ResultCallback<BindingPhoneNumberData>() {

						@Override
						public void onResult(int requestType, BindingPhoneNumberData data, RequestParams params) {
							hideWaiting();
							if (data != null) {
								// The binding path always reports newUser as true, so every
								// successful binding opens EditAccountActivity in gotoEditAccount.
								boolean newUser = true;
								doResult(data.modifyState, data.giftCoinMessage, data.message, newUser);
							} else {
								// A null body is handled like a network failure by reusing
								// onProgress.
								onProgress(requestType, 0, params);
							}
						}

						@Override
						public void onProgress(int requestType, int percentage, RequestParams params) {
							// Any progress callback is treated as a failure: the weak-network
							// message is shown and resend is enabled.
							hideWaiting();
							String errorText = getString(R.string.verification_code_net_weak);
							showErrorHint(errorText, true);
						}
					}, true);
		}
	}

	/** 重发验证码*/
	private void resend() {
		// Clears the rejected mark so that a code typed after resending can enable Next.
		errorVCode = "";

		StringBuffer sb = new StringBuffer("https://reader.example/Service/Api.ashx?act=6012");
		sb.append("&mobile=").append(phoneNum);
		sb.append("&checktype=").append(checktype);

		showWaiting(0);
		mDataPullover.requestAsync(RequestType.ACT, 7001, UrlUtils.withCommonParams(sb.toString()),
				SendVerificationCodeData.class, null, null, new ResultCallback<SendVerificationCodeData>() {
					@Override
					public void onResult(int requestType, SendVerificationCodeData data, RequestParams params) {
						hideWaiting();
						// A negative sendState is treated as a failure, the same as a null body.
						// Non-negative states go through operationResult.
						if (data != null && data.sendState >= 0) {
							operationResult(data.sendState, data.nextSendTime, data.message);
						} else {
							onProgress(requestType, 0, params);
						}
					}

					@Override
					public void onProgress(int requestType, int percentage, RequestParams params) {
						hideWaiting();
						String errorText = getString(R.string.verification_code_net_weak);
						showErrorHint(errorText, true);
					}
				}, true);
	}
	/** 完善帐户 */
	private void gotoEditAccount(String gift_coin_message, boolean newUser) {
		// 跳转页面关闭相关页面
		finishChangeAccountActivity();
		// Passing true also finishes InputPhoneNumberActivity and removes it from ActivityStack.
		hasInputPhoneNumberActivity(true);
		AppUtils.hideKeyboard(input);
		// Chooses the next screen: EditAccountActivity for a new user, the binding-success result
		// for checktype "1", otherwise setChangeAccountFlag. This activity finishes in every case.
		if (newUser) {
			Intent intent = new Intent(CheckPhoneNumberActivity.this, EditAccountActivity.class);
			intent.putExtra("message", gift_coin_message);
			startActivity(intent);

		} else if ("1".equals(checktype)) {
			Intent intent = new Intent(CheckPhoneNumberActivity.this, ShowResultActivity.class);
			intent.putExtra(ShowResultActivity.KEY_DIALOG_ID, ShowResultActivity.DIALOG_BINDING_SUCCESS);
			intent.putExtra("message", gift_coin_message);
			startActivity(intent);

		} else {
			setChangeAccountFlag();
		}
		finish();
	}

	/**重新编辑手机号码*/
	private void editPhoneNum() {
		AppUtils.hideKeyboard(input);

		// If the phone-entry screen is still on the stack, finishing this one returns to it.
		// Otherwise a new one is started with the same number, type and location id.
		boolean hasInputphonenumber = hasInputPhoneNumberActivity(false);
		if (!hasInputphonenumber) {
			Intent intent = new Intent(CheckPhoneNumberActivity.this, InputPhoneNumberActivity.class);
			intent.putExtra("phoneNumber", phoneNum);
			intent.putExtra("checktype", checktype);
			intent.putExtra("bindLocationId", bindLocationId);
			startActivity(intent);
		}

		finish();
	}

	/** 如果用户更换成功更新相关页面 */
	private void setChangeAccountFlag() {
		// Finishes a leftover phone-entry screen before broadcasting the account change.
		BaseActivity activity = ActivityStack.getInstance().findMatching(new ActivityPredicate() {
			@Override
			public boolean matches(BaseActivity activity) {
				return activity != null && activity instanceof InputPhoneNumberActivity;
			}
		});
		if (activity != null && activity instanceof InputPhoneNumberActivity) {
			((InputPhoneNumberActivity) activity).finish();
		}
		// 改变帐户之后，重新加载片面
		EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);
		// 个人中心不存在时提示
		BaseActivity cardActivity = ActivityStack.getInstance().findMatching(new ActivityPredicate() {
			@Override
			public boolean matches(BaseActivity activity) {
				return activity != null && activity instanceof UserCardActivity;
			}
		});
		// Shows the success toast only when no UserCardActivity is on the stack.
		if (cardActivity == null || !(cardActivity instanceof UserCardActivity)) {
			ToastUtil.showResWithGravity(R.string.change_account_success, Gravity.CENTER, Toast.LENGTH_SHORT);
		}
	}

	/** 关闭更换帐户页面*/
	private void finishChangeAccountActivity() {
		BaseActivity activity = ActivityStack.getInstance().findMatching(new ActivityPredicate() {
			@Override
			public boolean matches(BaseActivity activity) {
				return activity != null && activity instanceof ChangeAccountActivity;
			}
		});
		if (activity != null && activity instanceof ChangeAccountActivity) {
			((ChangeAccountActivity) activity).finish();
		}
	}

	/** 有没有底下页面*/
	private boolean hasInputPhoneNumberActivity(boolean finish) {
		// Returns whether an InputPhoneNumberActivity is on ActivityStack; with finish set to true
		// it also finishes and removes that activity.
		boolean hasInputphonenumber = false;
		BaseActivity activity = ActivityStack.getInstance().findMatching(new ActivityPredicate() {
			@Override
			public boolean matches(BaseActivity activity) {
				return activity != null && activity instanceof InputPhoneNumberActivity;
			}
		});
		if (activity != null && activity instanceof InputPhoneNumberActivity) {
			hasInputphonenumber = true;
			if (finish) {
				((InputPhoneNumberActivity) activity).finish();
				ActivityStack.getInstance().remove(activity);
			}
		}
		return hasInputphonenumber;
	}

	private void goBack() {
		AppUtils.hideKeyboard(input);
		// Hides the keyboard first, then finishes 200 ms later through the Handler.
		handler.sendEmptyMessageDelayed(FINISH, 200);
	}

	@Override
	protected boolean finishSpecify() {
		// Routes BaseActivity's finish hook through goBack and returns true.
		goBack();
		return true;
	}

	//操作结果返回
	private void operationResult(int mSendState, int mNextSendTime, String message) {
		// States 1, 3 and 4 start the countdown; state 2 shows the message with resend disabled;
		// any other state shows it with resend enabled. Example: state 1 with nextSendTime 0 gives
		// 60 seconds, that is CountDown(60000, 1000).
		if (mSendState == 1
				|| mSendState == 3
				|| mSendState == 4) {
			int count_down_time = mNextSendTime <= 0 ? COUNT_DOWN_DEFAULT_TIME : mNextSendTime;
			startCountdown(count_down_time);

		} else if (mSendState == 2) {
			showErrorHint(message, false);

		} else {
			showErrorHint(message, true);
		}
	}

	private void showErrorHint(String errorText, boolean visibility) {
		// Hiding countdownView also makes isCountdowm false, so back no longer asks for
		// confirmation.
		cancelCountdown();
		countDownView.setVisibility(View.INVISIBLE);
		localHint.setVisibility(View.INVISIBLE);
		// The boolean sets whether resend is enabled, not whether the hint is visible.
		resendCode.setEnabled(visibility);
		errorHint.setVisibility(View.VISIBLE);
		errorHint.setText(errorText);
		bottomView.setVisibility(View.VISIBLE);
	}

	private void startCountdown(long count_down_time) {
		countDownView.setVisibility(View.VISIBLE);
		localHint.setVisibility(View.INVISIBLE);
		errorHint.setVisibility(View.INVISIBLE);
		// Converts seconds to milliseconds and ticks once per second.
		mCountDown = new CountDown(count_down_time * 1000, 1000);
		mCountDown.start();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so its callbacks no longer update views after destruction.
		cancelCountdown();
		if(mDataPullover!=null){
			mDataPullover.destroy();
			mDataPullover = null;
		}
		super.onDestroy();
	}

	private void cancelCountdown() {
		if (mCountDown != null) {
			mCountDown.cancel();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CHECK_COUNTDOWN:
			CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);
			builder.setTitle(R.string.hite_humoral);
			builder.setMessage(R.string.countdown_hint);
			// Wait keeps the countdown running; cancel leaves the screen through goBack.
			builder.setPositiveButton(R.string.countdown_wait, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					goBack();
				}
			});
			return builder.create();
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so that the countdown check runs instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBackCheckCountDown();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void doBackCheckCountDown() {
		// The countdown counts as running while its view is visible.
		if (isCountdowm()) {
			showDialog(DIALOG_CHECK_COUNTDOWN);
		} else {
			goBack();
		}
	}

	private boolean isCountdowm() {
		return countDownView!=null && countDownView.getVisibility()==View.VISIBLE;
	}

	/** 验证码重发倒计时*/
	class CountDown extends CountDownTimer {
		public CountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left by integer division; for example, 59400 ms shows "59".
			hintCenter.setText(getString(R.string.verification_code_center_hint, String.valueOf(millisUntilFinished / 1000)));
		}

		@Override
		public void onFinish() {
			// On expiry the countdown is swapped for the local hint and resend is enabled.
			countDownView.setVisibility(View.INVISIBLE);
			localHint.setVisibility(View.VISIBLE);
			errorHint.setVisibility(View.INVISIBLE);
			bottomView.setVisibility(View.VISIBLE);
			resendCode.setEnabled(true);
			cancelCountdown();
		}
	}

	/**
	 * Runs the delayed FINISH posted by goBack. SHOW_KEYBOARD opens the soft keyboard on the code
	 * field when the field exists.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH:
				finish();
				break;
			case SHOW_KEYBOARD:
				if (input != null) {
					AppUtils.showKeyboard(input);
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		};
	};

}
