/*
 * Lets a signed-in user set a nickname and, if no password has been set yet, an initial password,
 * and submits both through AccountEditor. onCreate runs initData before initView, because initView
 * fills the name box and loads the avatar from the values initData reads: the optional "message"
 * extra and the cached personal data. Text watchers cap input length and enable the complete
 * button only while isChanged reports a difference from the starting values. updatePerData checks
 * the input and calls AccountEditor.updateAccount. AccountEditor reports back through
 * uploadSuccess, which broadcasts a user-change event and, on success, leaves through skip.
 */
package com.cloud.reader.zone.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.navi.PersonalDataHolder;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.protocol.binary.NdPersonalData;
import com.obnoren.protocol.image.ImageProtocol;

public class EditAccountActivity extends BaseActivity
		implements AccountEditor.EditAccountListener {

	private View pwdLayout;
	
	private View headView;
	
	private ImageView avatar;
	
	private EditText nameView;
	
	private EditText pwdView;
	
	private View completeBtn;
	
	/**
	 * Intent extra key; a non-empty value under it makes skip open ShowResultActivity with the
	 * binding-success dialog and pass the text along.
	 */
	private final static String KEY_MESSAGE = "message";

	private String message;
	
	/**
	 * Starting values that isChanged compares against; initData replaces headUrl and name from
	 * personal data when it exists.
	 */
	private String headUrl = "";
	
	private String name = "";
	
	/**
	 * Only read in this class, so isChanged treats any non-empty text in the password box as a
	 * change.
	 */
	private String pwd = "";

	private AvatarPicker mChangeAvatarHelper;

	private AccountEditor mEditAccountHelper;
	/**
	 * Message id handled by handler below; goBack posts it with a 200 ms delay so the screen
	 * leaves through skip.
	 */
	private final static int FINISH = 1;
	private AvatarPicker.AvatarCallback mOnSetPicListener = new AvatarPicker.AvatarCallback() {
		@Override
		public void onAvatarReady(Bitmap photo) {

		}
	};

	/**
	 * One listener shared by the avatar, complete and skip views, dispatched by view id; the
	 * keyboard is hidden before the picker dialog opens or the form is submitted.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {
				case R.id.head:
					AppUtils.hideKeyboard(v);
					if (mChangeAvatarHelper != null) {
						mChangeAvatarHelper.showPickerDialog();
					}
					break;
				case R.id.complete:
					AppUtils.hideKeyboard(v);
					updatePerData();
					break;
				case R.id.skip:
					skip();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_edit_account);
		initData();
		initView();
	}

	/**
	 * When no personal data is cached, headUrl and name keep their empty defaults; name can still
	 * become null if nickName is null, which isChanged guards against.
	 */
	private void initData() {
		Intent intent = getIntent();
		message = intent.getStringExtra(KEY_MESSAGE);
		NdPersonalData per = PersonalDataHolder.getInstance().getPersonalData();
		if (per != null) {
			headUrl = per.userHeadImgUrl;
			name = per.nickName;
		}

		mChangeAvatarHelper = new AvatarPicker(this,
				mOnSetPicListener);
		
		// The activity is both context and listener, so AccountEditor's callbacks arrive in
		// updatePerData and uploadSuccess below.
		mEditAccountHelper = new AccountEditor(this, this);
	}

	private void initView() {
		View skip = findViewById(R.id.skip);
		skip.setOnClickListener(onClickListener);
		
		completeBtn = findViewById(R.id.complete);
		completeBtn.setOnClickListener(onClickListener);
		// Stays disabled until a watcher finds isChanged true.
		completeBtn.setEnabled(false);
		
		headView = findViewById(R.id.head);
		headView.setOnClickListener(onClickListener);
		
		avatar = (ImageView) findViewById(R.id.avatar);
		ImageProtocol.getInstance().loadUrl(headUrl).transform(ImageProtocol.IDENTITY_TRANSFORM).into(avatar);
		nameView = (EditText) findViewById(R.id.name);
		
		if (!TextUtils.isEmpty(name)) {
			nameView.setText(name);
			// Puts the caret after the prefilled nickname.
			nameView.setSelection(name.length());
		}
		
		nameView.addTextChangedListener(new TextWatcher() {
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

				final Editable editable = nameView.getText();
				int len = editable.length();

				// Trims overlong input, for example a pasted 25-character name, to its first 18
				// characters; setText fires this watcher again with 18 characters, so the trim
				// does not repeat.
				if (len > 18) {
					ToastUtil.showResWithGravity(R.string.usergrade_edit_limit_alert, Gravity.CENTER, 300);
					final CharSequence newText = editable.subSequence(0, 18);
					nameView.setText(newText);
					nameView.setSelection(newText.length());
				}

				// Re-evaluated on every edit so the button tracks whether the form differs from
				// its starting values.
				if (isChanged()) {
					completeBtn.setEnabled(true);
				} else {
					completeBtn.setEnabled(false);
				}
			}
		});
		
		pwdLayout = findViewById(R.id.pwd_layout);
		pwdView = (EditText)findViewById(R.id.pwd);
		// With a password already set, both the hint and the password row are hidden, and
		// updatePerData then skips password checks because it tests the row's visibility.
		if (SessionManager.hasSetPassword()) {
			View pwdHint = findViewById(R.id.pwd_hint_layout);
			if (pwdHint != null) {
				pwdHint.setVisibility(View.GONE);
			}
			pwdLayout.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(pwd)) {
				pwdView.setText(pwd);
			}
			pwdView.addTextChangedListener(new TextWatcher() {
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

					final Editable editable = pwdView.getText();
					int len = editable.length();

					// Same trim as the name box, capped at 12 characters.
					if (len > 12) {
						ToastUtil.showResWithGravity(R.string.session_message_password_limit_alert, Gravity.CENTER, 300);
						final CharSequence newText = editable.subSequence(0, 12);
						pwdView.setText(newText);
						pwdView.setSelection(newText.length());
					}

					if (isChanged()) {
						completeBtn.setEnabled(true);
					} else {
						completeBtn.setEnabled(false);
					}
				}
			});
		}

		// Tapping the panel background dismisses the keyboard and clears focus from both inputs.
		findViewById(R.id.panel_content).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(nameView);
				nameView.clearFocus();
				AppUtils.hideKeyboard(pwdView);
				pwdView.clearFocus();
			}
		});
	}
	
	/**
	 * True when the name box differs from the starting nickname (null treated as "") or the
	 * password box differs from pwd; for example, starting name "Tom" with "Tom" typed and an
	 * empty password gives false.
	 */
	private boolean isChanged() {
		boolean pass = false;
		if ((name == null ? "" : name).equals(nameView.getText().toString())
				&& pwd.equals(pwdView.getText().toString())) {
			pass = false;
		} else {
			pass = true;
		}
		
		return pass;
	}

	/**
	 * The nickname is trimmed, so whitespace-only input is rejected with a toast. The password is
	 * read only while its row is visible. An empty password is allowed, but 1–5 characters are
	 * rejected: "abc12" shows the error, focuses the box and returns without submitting. A hidden
	 * row sends "".
	 */
	@Override
	public void updatePerData() {
		String nickName =  "";
		
		if (null != nameView && nameView.getText() != null && nameView.getText().toString() != null) {
			nickName = nameView.getText().toString().trim();
		}
		
		if (TextUtils.isEmpty(nickName)) {
			ToastUtil.showResWithGravity(R.string.usergrade_edit_null_alert, Gravity.CENTER, Toast.LENGTH_SHORT);
			nameView.requestFocus();
		} else {
			String pwd = "";

			if (pwdLayout != null && pwdLayout.getVisibility() == View.VISIBLE) {
				if (null != pwdView && pwdView.getText() != null && pwdView.getText().toString() != null) {
					pwd = pwdView.getText().toString();
				}

				if (!TextUtils.isEmpty(pwd) && pwd.length() < 6) {
					ToastUtil.showResWithGravity(R.string.session_message_passwordError, Gravity.CENTER, Toast.LENGTH_SHORT);
					pwdView.requestFocus();
					return;
				}
			}
			// Hands the checked values to AccountEditor, which answers through uploadSuccess.
			updateNameAndPwd(nickName, pwd);
		}
	}

	private void updateNameAndPwd(String nickName, String pwd) {
		if (null != mEditAccountHelper) {
			mEditAccountHelper.updateAccount(nickName, pwd);
		}
	}
	
	/**
	 * The user-change event is broadcast whatever the outcome; only a successful upload leaves the
	 * screen.
	 */
	@Override
	public void uploadSuccess(boolean hasSuccess) {
		EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);
		if (hasSuccess) {
			skip();
		}
	}

	/**
	 * Always finishes; the result screen is started first only when a message extra was supplied.
	 */
	private void skip() {
		AppUtils.hideKeyboard(nameView);
		AppUtils.hideKeyboard(pwdView);
		if (!TextUtils.isEmpty(message)) {
			Intent intent = new Intent(this, ShowResultActivity.class);
			intent.putExtra(ShowResultActivity.KEY_DIALOG_ID, ShowResultActivity.DIALOG_BINDING_SUCCESS);
			intent.putExtra("message", message);
			startActivity(intent);
		}
		finish();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FINISH:
				skip();
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Delays skip by 200 ms through the handler.
	 */
	private void goBack() {
		handler.sendEmptyMessageDelayed(FINISH, 200L);
	}

	/**
	 * Routes BaseActivity's finish hook to the delayed skip path and reports it handled.
	 */
	@Override
	protected boolean finishSpecify() {
		goBack();
		return true;
	}

	/**
	 * Releases AccountEditor and clears the reference so later results are not forwarded to it.
	 */
	@Override
	protected void onDestroy() {
		if (null != mEditAccountHelper) {
			mEditAccountHelper.release();
			mEditAccountHelper = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results not consumed by the account helper go to the avatar picker.
		if (null == mEditAccountHelper || !mEditAccountHelper.onActivityResult(requestCode, resultCode, data)) {
			if (null != mChangeAvatarHelper) {
				mChangeAvatarHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Back key leaves immediately through skip, without the 200 ms delay, and is always reported
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			skip();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
