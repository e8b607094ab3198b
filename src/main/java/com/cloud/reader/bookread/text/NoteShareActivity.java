/*
 * Lets the user edit a note and hands the edited text back to the activity that launched it. The
 * launching intent supplies a label, the starting note text and a landscape flag, which onCreate
 * reads before building the views. The complete button calls share(), and the toolbar navigation
 * calls exit(). Both paths hide the keyboard and then finish through the handler after a short
 * delay rather than at once. In landscape the same handler also opens the keyboard shortly after
 * creation.
 */
package com.cloud.reader.bookread.text;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.StatusBarHelper;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

public class NoteShareActivity extends BaseActivity {
	public static final String KEY_NOTE_SIGN = "note_sign";
	public static final String KEY_NOTE_CONTENT = "note_content";
	public static final String KEY_NOTE_CREATEORUPDATA = "note_createorupdata";
	public static final String KEY_IS_LANDSCAPE = "is_landspace";
	public static final String KEY_BOOK_NAME = "book_name";
	/**
	 * Milliseconds between hiding the keyboard and finishing; DELAYTIME_INIT is the wait before
	 * the landscape keyboard is opened.
	 */
	private static final long DELAYTIME_CIMM = 150;
	private static final long DELAYTIME_INIT = 300;
	private String sign;
	private String content;
	private boolean isLandspace;
	private String bookName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_note);
		initData();
		initView();
		if (isLandspace) {
			// Only landscape opens the keyboard on its own, and the request goes through the
			// handler 300 ms later rather than running here during onCreate.
			handler.sendEmptyMessageDelayed(HANDLE_OPEN_IMM, DELAYTIME_INIT);
		}
	}

	private void initData() {
		isLandspace = getIntent().getBooleanExtra(KEY_IS_LANDSCAPE, false);
		sign = getIntent().getStringExtra(KEY_NOTE_SIGN);
		content = getIntent().getStringExtra(KEY_NOTE_CONTENT);
		bookName = getIntent().getStringExtra(KEY_BOOK_NAME);
	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(mOnNavigationClickListener);
		findViewById(R.id.complete).setOnClickListener(mOnClickListener);

		((TextView) findViewById(R.id.sign)).setText(sign);
		((EditText) findViewById(R.id.content)).setText(content);
	}

	/**
	 * Leaves without calling setResult, so the caller gets Android's default cancelled result and
	 * no note extra.
	 */
	private void exit() {
		View contentView = findViewById(R.id.content);
		if (contentView != null && contentView instanceof EditText)
			AppUtils.hideKeyboard((EditText) contentView);

		if (handler != null) {
			handler.sendEmptyMessageDelayed(HANDLE_CODE_FINISH, DELAYTIME_CIMM);
		} else {
			finish();
		}
	}

	/**
	 * Empty text shows a toast and keeps the screen open; otherwise the text is returned under
	 * KEY_NOTE_CREATEORUPDATA with RESULT_OK.
	 */
	private void share() {
		View contentView = findViewById(R.id.content);
		if (contentView != null && contentView instanceof EditText) {
			EditText editText = (EditText) contentView;
			String note = editText.getText().toString();
			if (TextUtils.isEmpty(note)) {
				showToast(getString(R.string.note_isEmpty));
			} else {
				Intent data = new Intent();
				data.putExtra(KEY_NOTE_CREATEORUPDATA, note);
				AppUtils.hideKeyboard(editText);
				// The result is set before the delayed finish is queued, so it is already in place
				// when finish() runs 150 ms later.
				setResult(RESULT_OK, data);

				if (handler != null) {
					handler.sendEmptyMessageDelayed(HANDLE_CODE_FINISH,
							DELAYTIME_CIMM);
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Positions the toast against layout_floor once the status bar height is known; if that view
	 * is missing, no toast is shown.
	 */
	private void showToast(final String str) {
		StatusBarHelper.loadStatusBarHeight(this,
				new StatusBarHelper.HeightCallback() {

					@Override
					public void onHeightReady(int statusBarHeight) {
						View floorView = findViewById(R.id.layout_floor);
						if (floorView != null) {
							DisplayMetrics metrics = getResources()
									.getDisplayMetrics();
							int screenHeight = metrics.heightPixels;
							// The floor's bottom equals the usable screen height only when it sits
							// at the bottom of the window, so the toast is simply centred.
							if (floorView.getBottom() == screenHeight
									- statusBarHeight) {
								ToastUtil.showTextWithGravity(str,
										Gravity.CENTER_VERTICAL, Toast.LENGTH_SHORT);
							} else {
								// Offset from the vertical centre. For example, a 1920 px screen
								// with a 60 px status bar and a floor whose top is 1000 and height
								// is 100 gives 1000 - 100 - 930 = -30, which puts the toast 30 px
								// above centre.
								int top = floorView.getTop()
										- floorView.getHeight()
										- (screenHeight - statusBarHeight) / 2;
								ToastUtil.showTextCustom(str,
										Gravity.CENTER_VERTICAL, 0, top, 0f,
										0f, Toast.LENGTH_SHORT);
							}
						}
					}
				});
	}

	private OnClickListener mOnNavigationClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			exit();
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.complete:
				share();
				break;
			default:
				break;
			}
		}
	};

	private static final int HANDLE_OPEN_IMM = 10001;
	private static final int HANDLE_CODE_FINISH = 10000;
	/**
	 * Runs on the main thread: HANDLE_OPEN_IMM shows the keyboard on the content field, and
	 * HANDLE_CODE_FINISH closes the activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_OPEN_IMM:
				View contentView = findViewById(R.id.content);
				if (contentView != null && contentView instanceof EditText)
					AppUtils.showKeyboard((EditText) contentView);
				break;
			case HANDLE_CODE_FINISH:
				finish();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public ActivityType getActivityType() {
		return ActivityType.note_share;
	}
}
