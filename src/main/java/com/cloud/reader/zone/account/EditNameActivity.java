/*
 * Screen for changing only the nickname, submitted through AccountEditor with a null password.
 * initData reads the cached nickname before initView fills the input box, and the watcher caps the
 * name at 10 characters. The confirm button is enabled only when the text differs from the
 * starting name. Leaving through the toolbar or the back key goes through back, which offers to
 * save pending changes first. AccountEditor's uploadSuccess callback broadcasts a user-change
 * event and closes the screen.
 */
package com.cloud.reader.zone.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.navi.PersonalDataHolder;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdPersonalData;

public class EditNameActivity extends BaseActivity
		implements AccountEditor.EditAccountListener {

	private EditText nickName;

	private String name = "";

	/**
	 * Holds the last submitted nickname; it keeps its previous value if the box yields no text.
	 */
	private String newNickName;
	
	private int gender = 0;

	private View login;

	private AccountEditor mEditAccountHelper;

	/**
	 * Message id for the handler; goBack posts it so the screen finishes after a short delay.
	 */
	private final static int FINISH = 1;

	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			back();
		}
	};

	/**
	 * Only the login id is handled; exceptions thrown by edit are logged rather than crashing the
	 * click.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = v.getId();
			switch (i) {
				case R.id.login:
					AppUtils.hideKeyboard(nickName);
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
		setContentView(R.layout.layout_edit_name);
		initData();
		initView();
	}

	private void initData() {
		NdPersonalData per = PersonalDataHolder.getInstance().getPersonalData();
		if (per != null) {
			name = per.nickName;
			// A missing usexy counts as 0, and values outside 0..2 are reset to 0, so 5 becomes 0.
			gender = per.usexy != null ? per.usexy.value : 0;
			if (gender > 2 || gender < 0) {
				gender = 0;
			}
		}

		mEditAccountHelper = new AccountEditor(this, this);
	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);

		login = findViewById(R.id.login);
		login.setOnClickListener(onClickListener);
		login.setEnabled(false);

		nickName = (EditText) findViewById(R.id.input_nickname);
		// Filled before the watcher is attached, so the initial text does not run the length check
		// or enable the button.
		nickName.setText(name);
		nickName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {

				final Editable editable = nickName.getText();
				int len = editable.length();

				// Overlong input, for example 14 characters, is cut to its first 10; the resulting
				// setText re-enters this watcher with 10 characters.
				if (len > 10) {
					ToastUtil.showResWithGravity(R.string.usergrade_edit_limit_alert, Gravity.CENTER, 300);
					final CharSequence newText = editable.subSequence(0, 10);
					nickName.setText(newText);
					nickName.setSelection(newText.length());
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
				AppUtils.hideKeyboard(nickName);
				nickName.clearFocus();
			}
		});
	}

	/**
	 * Requires a visible box whose text differs from name. If name is null, any text, even empty,
	 * counts as changed because equals(null) is false.
	 */
	private boolean isChanged() {
		boolean changed = false;
		if (null != nickName && nickName.getVisibility() == View.VISIBLE
				&& nickName.getText() != null
				&& !nickName.getText().toString()
						.equals(name)) {
			changed = true;
		}

		return changed;
	}

	/**
	 * The nickname is sent untrimmed; an empty box only shows a toast. The screen stays open until
	 * AccountEditor calls uploadSuccess.
	 */
	private void edit() throws Exception {
		if (null != nickName) {

			if (nickName.getText() != null
					&& nickName.getText().toString() != null) {
				newNickName = nickName.getText().toString();
			}

			if (TextUtils.isEmpty(newNickName)) {
				ToastUtil.showResWithGravity(R.string.usergrade_edit_null_alert, Gravity.CENTER, Toast.LENGTH_SHORT);
			} else {
				if (null != mEditAccountHelper) {
					mEditAccountHelper.updateAccount(newNickName, null);
				}
			}

		}
	}

	/**
	 * Hides the keyboard, then finishes 200 ms later through the handler.
	 */
	private void goBack() {
		AppUtils.hideKeyboard(nickName);
		handler.sendEmptyMessageDelayed(FINISH, 200L);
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
		if (null != mEditAccountHelper) {
			mEditAccountHelper.release();
			mEditAccountHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * Results are offered to AccountEditor only; whether it consumed them has no effect here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (null != mEditAccountHelper
				&& mEditAccountHelper.onActivityResult(requestCode, resultCode,
						data)) {

		}
	}

	/**
	 * Finishes whether or not the upload succeeded.
	 */
	@Override
	public void uploadSuccess(boolean hasSuccess) {
		EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);
		finish();
	}

	/**
	 * Reruns the submission with the current box contents.
	 */
	@Override
	public void updatePerData() {
		try {
			edit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * A pending change opens a confirmation dialog; otherwise the screen finishes at once.
	 */
	private void back() {
		AppUtils.hideKeyboard(nickName);
		if (isChanged()) {
			showBackDialog();
		} else {
			finish();
		}
	}

	private void showBackDialog() {
		CommonDialog.AlertDialogBuilder dialog = new CommonDialog.AlertDialogBuilder(this);
		dialog.setTitle(R.string.hite_humoral);
		dialog.setMessage(R.string.user_edit_back);
		// "Yes" submits the name; the screen closes only once uploadSuccess arrives.
		dialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideKeyboard(nickName);
				try {
					edit();
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		});
		// "No" discards the edit and leaves through the delayed finish.
		dialog.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goBack();
			}
		});
		dialog.show();
	}
}
