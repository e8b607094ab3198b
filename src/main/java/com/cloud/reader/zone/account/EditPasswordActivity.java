/*
 * Sets a first password or changes an existing one, talking to the server directly through
 * NdDataHandler. SessionManager.hasSetPassword picks the title and decides whether the
 * old-password row is shown, and isChanged mirrors that choice to enable the confirm button. edit
 * encrypts the passwords, builds the request URL, shows a waiting indicator and sends an
 * asynchronous request. A reply updates the stored account on success and shows a toast. A missing
 * reply or a progress callback opens ShowResultActivity as a retry dialog, and RESULT_OK from that
 * dialog reruns edit.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.logging.Crypto;
import com.cloud.logging.Logger;
import com.cloud.logging.UrlEncoder;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.session.LoginUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.protocol.binary.EditAccountData;

public class EditPasswordActivity extends BaseActivity {

	private EditText etOldPwd;

	/**
	 * Created in initData and destroyed in onDestroy; edit sends every request through it.
	 */
	private NdDataHandler mDataPullover;
	
	private View oldPwd;

	private EditText etNewPwd;
	
	private View login;
	
	/**
	 * Message id for the delayed finish posted by goBack.
	 */
	private final static int FINISH = 1;
	
	/**
	 * Request code for the retry dialog; onActivityResult checks it. It shares the value 1 with
	 * FINISH, but the two travel on separate channels.
	 */
	private static final int NET_REQUEST_CODE = 1;
	
	/**
	 * The toolbar's navigation button leaves without any confirmation, after the same 200 ms
	 * delay.
	 */
	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goBack();
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.login:

					AppUtils.hideKeyboard(etOldPwd);
					AppUtils.hideKeyboard(etNewPwd);
					try {
						edit();
					} catch (Exception e) {
						Logger.error(e);
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_edit_password);
		initData();
		initView();
	}

	private void initData() {
		mDataPullover = new NdDataHandler();
	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);

		TextView title = (TextView) findViewById(R.id.title);
		if (!SessionManager.hasSetPassword()) {
			title.setText(getResources().getString(R.string.set_password));
		} else {
			title.setText(getResources().getString(R.string.edit_password));
		}

		login = findViewById(R.id.login);
		login.setOnClickListener(onClickListener);
		login.setEnabled(false);
		
		oldPwd = findViewById(R.id.old_pwd);
		// With no password set yet, the old-password row is hidden; isChanged and edit both check
		// its visibility.
		if (!SessionManager.hasSetPassword()) {
			oldPwd.setVisibility(View.GONE);
		}
		etOldPwd = (EditText) findViewById(R.id.input_old_pwd);
		etOldPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable edit) {
				// The old password has no length cap; this watcher only refreshes the button
				// state.
				if (isChanged()) {
					login.setEnabled(true);
				} else {
					login.setEnabled(false);
				}
			}
		});
		
		etNewPwd = (EditText) findViewById(R.id.input_new_pwd);
		etNewPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable edit) {

				final Editable editable = etNewPwd.getText();
				int len = editable.length();

				// New passwords longer than 12 characters are cut to their first 12, and the toast
				// warns of the limit.
				if (len > 12) {
					ToastUtil.showResWithGravity(R.string.session_message_password_limit_alert, Gravity.CENTER, 300);
					final CharSequence newText = editable.subSequence(0, 12);
					etNewPwd.setText(newText);
					etNewPwd.setSelection(newText.length());
				}

				if (isChanged()) {
					login.setEnabled(true);
				} else {
					login.setEnabled(false);
				}
			}
		});

		findViewById(R.id.panel_content).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(etOldPwd);
				etOldPwd.clearFocus();
				AppUtils.hideKeyboard(etNewPwd);
				etNewPwd.clearFocus();
			}
		});
	}
	
	/**
	 * With the old row visible, both fields must be non-empty, so old "abc" and an empty new field
	 * give false. With the row hidden, a non-empty new field alone is enough.
	 */
	private boolean isChanged() {
		boolean changed = false;
		if (null != oldPwd && oldPwd.getVisibility() == View.VISIBLE) {
			if (null != etOldPwd && !TextUtils.isEmpty(etOldPwd.getText().toString()) &&
				null != etNewPwd && !TextUtils.isEmpty(etNewPwd.getText().toString())) {
				changed = true;
			}
		} else {
			if (null != etNewPwd &&
				!TextUtils.isEmpty(etNewPwd.getText().toString())) {
				changed = true;
			}
		}
		
		return changed;
	}

	private void edit() throws Exception {
		if (null != etOldPwd && null != etNewPwd) {
			String newPwd = "";
			
			if (etNewPwd.getText() != null && etNewPwd.getText().toString() != null) {
				newPwd = etNewPwd.getText().toString();
			}
			
			// A new password of 1–5 characters is rejected; "abc12" shows the error and focuses
			// the field without sending anything.
			if (!TextUtils.isEmpty(newPwd) && newPwd.length() < 6) {
				ToastUtil.showResWithGravity(R.string.session_message_passwordError, Gravity.CENTER, Toast.LENGTH_SHORT);
				etNewPwd.requestFocus();
			} else {
				// Both passwords are encrypted with the same Crypto call and then URL-encoded as
				// UTF-8 before being appended to the URL.
				final String encryptNewPwd = Crypto.getInstance().encrypt("n7=7=7d", newPwd);
				final StringBuffer editUrl = new StringBuffer("https://reader.example/Service/Api.ashx?act=6013");
				// oldpsw is added only when the account already has a password and the old row is
				// shown.
				if (SessionManager.hasSetPassword()) {
					if (oldPwd.getVisibility() == View.VISIBLE) {
						String oldPwd = etOldPwd.getText().toString();
						final String encryptOldPwd = Crypto.getInstance().encrypt("n7=7=7d", oldPwd);
						editUrl.append("&oldpsw=").append(UrlEncoder.encode(encryptOldPwd, "utf-8"));
					}
				} 
				editUrl.append("&newpsw=").append(UrlEncoder.encode(encryptNewPwd, "utf-8"));
				// The waiting indicator shown here is hidden again on both callback paths.
				showWaiting(0);
				mDataPullover.requestAsync(NdDataHandler.RequestType.ACT, 7001, UrlUtils.withCommonParams(editUrl.toString()), EditAccountData.class, null, null,
						new ResultCallback<EditAccountData>() {
							@Override
							public void onResult(int type, EditAccountData result,
                                                 NdDataHandler.RequestParams requestParams) {
								hideWaiting();
								// On modifyState, LoginUtils.updateAccount stores the encrypted
								// new password. A null result is handled like a network failure by
								// calling onProgress with code 0.
								if (result != null) {
									if (result.modifyState) {
										LoginUtils.updateAccount(EditPasswordActivity.this, null,
												encryptNewPwd, null);
									}
									showToast(result.message, result.modifyState);
								} else {
									onProgress(type, 0, requestParams);
								}
							}
							
							@Override
							public void onProgress(int type, int code,
                                                   NdDataHandler.RequestParams requestParams) {
								hideWaiting();
								Intent intent = new Intent(EditPasswordActivity.this,
										ShowResultActivity.class);
								intent.putExtra(ShowResultActivity.KEY_DIALOG_ID, ShowResultActivity.DIALOG_RETRY);
								startActivityForResult(intent, NET_REQUEST_CODE);
							}
						}, true);
			}
		}
	}

	/**
	 * On success it broadcasts the user-change event, shows the server's message or a default
	 * success text, and leaves. On failure it only shows the message or a default failure text,
	 * and the screen stays open for another try.
	 */
	private void showToast(String message, boolean hasEdited) {
		if (hasEdited) {
			EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);
			if (!TextUtils.isEmpty(message)) {
				ToastUtil.showTextWithGravity(message, Gravity.CENTER, Toast.LENGTH_SHORT);
			} else {
				ToastUtil.showResWithGravity(R.string.usergrade_edit_success, Gravity.CENTER, Toast.LENGTH_SHORT);
			}
			goBack();
		} else {
			if (!TextUtils.isEmpty(message)) {
				ToastUtil.showTextWithGravity(message, Gravity.CENTER, Toast.LENGTH_SHORT);
			} else {
				ToastUtil.showResWithGravity(R.string.usergrade_edit_fail, Gravity.CENTER, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Hides the keyboard for both fields, then finishes 200 ms later through the handler.
	 */
	private void goBack() {
		AppUtils.hideKeyboard(etOldPwd);
		AppUtils.hideKeyboard(etNewPwd);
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
		goBack();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Destroys the request handler and drops the reference when the screen goes away.
		if (null != mDataPullover) {
			mDataPullover.destroy();
			mDataPullover = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the retry dialog resends, and edit reads whatever the fields hold at
		// that moment.
		if (requestCode == NET_REQUEST_CODE && resultCode == RESULT_OK) {
			try {
				edit();
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

}
