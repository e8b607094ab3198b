/*
 * Rewards a book with coins and an optional comment. On creation it requests reward info from a
 * fixed endpoint, keeping the reward panel and send button hidden until a response arrives with
 * resultState 10000. That response supplies the balance, and then the six preset amounts, the
 * custom amount field and the comment field are wired up. Sending builds the request URL from
 * ndActionUrl, the chosen coin count and the channel, posts the comment as a multipart body, and
 * routes the outcome through rewardHandler. On success the result is set and finishHandler closes
 * the screen after 200 ms. finish() then broadcasts commentAction if one was supplied.
 */
package com.cloud.reader.bookread.text;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.StatLogger;
import com.cloud.reader.app.AppAccount;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.http.MultipartEncoder;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdRewardInfoData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

public class ReWardActivity extends BaseActivity {
	/**
	 * Stays null unless a reward succeeds, when it becomes an empty Bundle; finish() sends it with
	 * the commentAction event.
	 */
	private Bundle mEventArgs;
	private String ndActionUrl;
	private String commentAction;
	private NdDataHandler mDataPullover;
	
	public static final String KEY_NDACTION_URL = "ndAction_url";
	private static final int MSG_COMMENT_FINISH = 2;
	private static final int MSG_REWARD_SUCCESSED = 0;
	private static final int MSG_REWARD_FAILED = 1;
	/**
	 * Index 4 preselects the 3000 preset; -1 means the custom amount field is in use.
	 */
	private static final int DEFAULT_ITEM_INDEX = 4;
	/**
	 * Order matches the six reward item views in initRewardItems and the first six entries of the
	 * rewardComment array used as comment hints.
	 */
	private static final int[] DEFAULT_COIN_ITEMS = { 50, 100, 500, 1000, 3000,
			5000 };
	
	private View rewardMain;
	private final ArrayList<LinearLayout> rewardViews = new ArrayList<LinearLayout>(
			DEFAULT_COIN_ITEMS.length);
	private int mCurCoinIndex = DEFAULT_ITEM_INDEX;
	/**
	 * Send clicks within IDLE_TIME (5000 ms) of the last accepted click are ignored; getUrl resets
	 * this to 0 on a validation error so the user can retry at once.
	 */
	private long rewardLastClickTime = 0L;
	private static final long IDLE_TIME = 5000L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reward);
		initData();
		initView();
	}

	private void initData() {
		ndActionUrl = getIntent().getStringExtra(KEY_NDACTION_URL);
		commentAction = getIntent().getStringExtra("event_action_comment");
	}

	private void initView() {
		rewardMain = findViewById(R.id.reward_main);
		// Send and the reward panel stay hidden until showToReward reveals them after a successful
		// info load.
		findViewById(R.id.send).setVisibility(View.INVISIBLE);
		findViewById(R.id.space).setOnClickListener(mOnNavigationClickListener);
		findViewById(R.id.panel_content).setOnClickListener(
				mOnNavigationClickListener);
		findViewById(R.id.panel_reward_scroll).setVisibility(View.INVISIBLE);
		loadRewardData();
	}

	private void loadRewardData() {
		HttpProtocol protocol = HttpProtocol.getInstance();
		String url = UrlUtils
				.withCommonParams("http://content.reader.example/Service/Comment.aspx?qt=1005");
		ProtocolParser<NdRewardInfoData> parser = new ProtocolParser<NdRewardInfoData>(
				NdRewardInfoData.class);
		// Asynchronous: the parsed response arrives in mRewardInfoListener.
		protocol.getBytesWithOptions(url, AppAccount.getCurrent(), parser, mRewardInfoListener, true, false);
	}

	private ResponseCallback<NdRewardInfoData> mRewardInfoListener = new ResponseCallback<NdRewardInfoData>() {

		@Override
		public void onError(String url, Object userInfo, Exception e) {
		}

		@Override
		public void onSuccess(String url, Object userInfo, Date localModifydate,
				NdRewardInfoData info, boolean isPush) {
			// Only a non-null response with resultState 10000 reveals the panel; anything else
			// leaves it hidden.
			if (info != null && info.resultState == 10000) {
				showToReward(info);
			} else {
				onError(url, userInfo, null);
			}
		}
	};

	private void showToReward(NdRewardInfoData info) {
		final String[] comments = getResources().getStringArray(
				R.array.rewardComment);
		findViewById(R.id.panel_reward_scroll).setVisibility(View.VISIBLE);
		findViewById(R.id.send).setVisibility(View.VISIBLE);
		findViewById(R.id.send).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				// The time is stored before any check runs, so an invalid amount still starts the
				// 5 s lockout unless getUrl clears it.
				if ((curTime - rewardLastClickTime) >= IDLE_TIME) {
					rewardLastClickTime = System.currentTimeMillis();
					StatLogger.logEvent(ReWardActivity.this, 20013,
							"文本阅读_评论入口_打赏功能(打赏完成按钮)");
					if (DownloadUtils.isNetworkConnected()) {
						reward();
					} else {
						ToastUtil.showResWithGravity(
								R.string.common_message_netConnectFail,
								Gravity.CENTER, Toast.LENGTH_SHORT);
					}
				}
			}
		});
		findViewById(R.id.btn_recharge).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (TextUtils.isEmpty(SessionManager
								.getSessionId(ReWardActivity.this))) {
							Toast.makeText(ReWardActivity.this, "",
									Toast.LENGTH_SHORT).show();
						} else {
							ActionDispatcher.create(ReWardActivity.this)
									.recharge();
						}
					}
				});
		((EditText) findViewById(R.id.reward_coin))
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Typing a custom amount deselects every preset and, if no comment was
							// typed, shows comments[0] as the hint.
							mCurCoinIndex = -1;
							setRewardSelected();

							final EditText contentText = (EditText) findViewById(R.id.editText_content);
							String content = contentText.getText().toString();
							if (TextUtils.isEmpty(content)) {
								contentText.setText("");
								contentText.setHint(comments[0]);
							}
						}
					}
				});

		final EditText text = (EditText) findViewById(R.id.editText_content);
		// comments[4] matches the default preset index 4.
		text.setHint(comments[4]);
		text.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					EditText contentTv = (EditText) v;
					String conten = contentTv.getText().toString();
					if (TextUtils.isEmpty(conten)) {
						text.setHint(null);
					}
				}
			}
		});

		// While a finger is down on the comment field, the scroll view is told not to intercept,
		// so the field can scroll its own text. Returning false lets the EditText still handle the
		// touch.
		text.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN) {
					((ScrollView) findViewById(R.id.panel_reward_scroll))
							.requestDisallowInterceptTouchEvent(true);
				} else if (action == MotionEvent.ACTION_UP) {
					((ScrollView) findViewById(R.id.panel_reward_scroll))
							.requestDisallowInterceptTouchEvent(false);
				}

				return false;
			}
		});

		((TextView) findViewById(R.id.tv_balance)).setText(info.coin);
		// Replaces the navigation listener set in initView; a tap on the content panel now only
		// hides the keyboard.
		findViewById(R.id.panel_content).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						AppUtils.hideKeyboard(text);
						rewardMain.requestLayout();
					}
				});

		initRewardItems(comments);
		// Done after the panel is filled in, just before it is made visible.
		setSoftInputAdjustResize();
		if (rewardMain != null) {
			rewardMain.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A click clears the custom amount, drops focus from both fields, selects this preset and
	 * replaces the comment text with this preset's hint. setRewardSelected decides the final
	 * selected state of every item, including this one.
	 */
	private void obtainRewardItem(final LinearLayout item, final String hint,
			final int index) {
		item.setSelected(index == mCurCoinIndex);
		item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				item.setSelected(!item.isSelected());
				EditText editText = (EditText) findViewById(R.id.reward_coin);
				editText.setText("");
				editText.clearFocus();
				final EditText contentText = (EditText) findViewById(R.id.editText_content);
				contentText.clearFocus();

				mCurCoinIndex = index;
				setRewardSelected();
				EditText contentTv = (EditText) findViewById(R.id.editText_content);
				contentTv.setText("");
				contentTv.setHint(hint);
			}
		});
	}

	/**
	 * The ids are added in the same order as DEFAULT_COIN_ITEMS; comments must hold at least six
	 * entries.
	 */
	private void initRewardItems(final String[] comments) {
		rewardViews.clear();

		rewardViews.add((LinearLayout) findViewById(R.id.reward_50));
		rewardViews.add((LinearLayout) findViewById(R.id.reward_100));
		rewardViews.add((LinearLayout) findViewById(R.id.reward_500));
		rewardViews.add((LinearLayout) findViewById(R.id.reward_1000));
		rewardViews.add((LinearLayout) findViewById(R.id.reward_3000));
		rewardViews.add((LinearLayout) findViewById(R.id.reward_5000));
		for (int i = 0; i < DEFAULT_COIN_ITEMS.length; i++) {
			obtainRewardItem(rewardViews.get(i), comments[i], i);
		}
	}

	/**
	 * getUrl returns null after showing its own toast, so an invalid amount sends nothing.
	 */
	private void reward() {
		String url = getUrl();
		if (!TextUtils.isEmpty(url)) {
			if (!isWaiting()) {
				showWaiting(false, 1, true);
			}
			byte[] bodyData = getPostParams();
			ndReward(url, bodyData);
		}
	}

	private void ndReward(String url, byte[] bodyData) {
		mDataPullover = new NdDataHandler();
		mDataPullover.postAsync(NdDataHandler.RequestType.ACT, 7001, url,
				NdActionData.class, null, null,
				new ResultCallback<NdActionData>() {

					@Override
					public void onProgress(int progress, int total,
							NdDataHandler.RequestParams params) {
						if (rewardHandler != null) {
							rewardHandler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onResult(int result, NdActionData data,
							NdDataHandler.RequestParams params) {
						if (data != null) {
							// 10000 with isActionNewStatus is success. 10000 without it is failure
							// with the server message. Other codes toast errMsg and then only end the
							// waiting state.
							if (data.resultState == 10000) {
								if (data.isActionNewStatus) {
									if (rewardHandler != null) {
										android.os.Message msg = rewardHandler
												.obtainMessage(
														MSG_REWARD_SUCCESSED,
														data.message);
										rewardHandler.sendMessage(msg);
									}
								} else {
									if (rewardHandler != null) {
										android.os.Message msg = rewardHandler
												.obtainMessage(
														MSG_REWARD_FAILED,
														data.message);
										rewardHandler.sendMessage(msg);
									}
								}
							} else {
								ToastUtil.showTextWithGravity(data.errMsg,
										Gravity.CENTER, Toast.LENGTH_SHORT);
								if (rewardHandler != null) {
									rewardHandler.sendEmptyMessage(MSG_COMMENT_FINISH);
								}
							}
						}
					}
				}, bodyData);
	}

	/**
	 * The custom field overrides the preset. For example, index 2 gives 500, but typing "30" gives
	 * 30. "abc", or a number too large for an int, fails to parse and shows the not-enough toast.
	 * "0" shows the amount hint, "15" shows the minimum hint, and 20 is the smallest value
	 * accepted. The URL is ndActionUrl + "&coin=500&chl=" + the channel id, with the common
	 * parameters added on top.
	 */
	private String getUrl() {
		int coink = 0;
		if (mCurCoinIndex >= 0 && mCurCoinIndex < DEFAULT_COIN_ITEMS.length)
			coink = DEFAULT_COIN_ITEMS[mCurCoinIndex];

		EditText editText = (EditText) findViewById(R.id.reward_coin);
		String strCoin = editText.getText().toString();
		if (!TextUtils.isEmpty(strCoin)) {
			try {
				coink = Integer.valueOf(strCoin);
			} catch (Exception exp) {
				Logger.debug(exp);
				Toast toast = Toast.makeText(this,
						R.string.reward_coin_not_enough, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				rewardLastClickTime = 0;
				return null;
			}
		}

		if (coink <= 0) {
			Toast toast = Toast.makeText(this, R.string.reward_coin_hint,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			rewardLastClickTime = 0;
			return null;
		}
		
		if (coink < 20) {
			Toast toast = Toast.makeText(this, R.string.reward_min_hint,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			rewardLastClickTime = 0;
			return null;
		}

		StringBuffer sb = new StringBuffer(ndActionUrl);
		sb.append("&coin=");
		sb.append(coink);
		sb.append("&chl=");
		sb.append(ApplicationInit.channelId);
		return UrlUtils.withCommonParams(sb.toString());
	}

	/**
	 * For example, typing only spaces while the hint reads a preset comment sends that hint text;
	 * with no hint, the text is sent as typed. The result is null if encoding throws.
	 */
	private byte[] getPostParams() {
		EditText textContent = (EditText) findViewById(R.id.editText_content);
		String note = textContent.getText().toString();
		// fall back to the hint when nothing but blanks was typed
		if ((!TextUtils.isEmpty(note) && !TextUtils.isEmpty(note.trim())) || TextUtils.isEmpty(textContent.getHint())) {
			
		}else {note = textContent.getHint().toString();}
		byte[] bData = null;
		try {
			bData = MultipartEncoder
					.buildMultipartBody(new MultipartEncoder.MultipartPart(
							"content", URLEncoder.encode(note)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bData;
	}

	/**
	 * With mCurCoinIndex at -1, no item matches, so all items are deselected.
	 */
	private void setRewardSelected() {
		if (rewardViews != null && rewardViews.size() > 0) {
			int size = rewardViews.size();
			for (int i = 0; i < size; i++) {
				rewardViews.get(i).setSelected(i == mCurCoinIndex);
			}
		}
	}

	/**
	 * Every message first ends the waiting state. Success shows the server message or a default
	 * toast, then signals a user-data change. It also creates mEventArgs, sets RESULT_OK and
	 * finishes 200 ms later. Failure only shows a toast and keeps the screen open.
	 * MSG_COMMENT_FINISH has no case here, so it only ends the waiting state.
	 */
	private Handler rewardHandler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

			hideWaiting();
			switch (msg.what) {
			case MSG_REWARD_SUCCESSED:
				String strInfo = null;
				if (msg.obj != null)
					strInfo = (String) msg.obj;

				if (TextUtils.isEmpty(strInfo)) {
					ToastUtil
							.showResWithGravity(R.string.reward_successed,
									Gravity.CENTER, Toast.LENGTH_SHORT);
				} else {
					ToastUtil.showTextWithGravity(strInfo, Gravity.CENTER, Toast.LENGTH_SHORT);
				}

				EventBus.sendEvent(ReWardActivity.this,
						"ACTION_CHANGE_USER_MESSAGE", null, true);
				mEventArgs = new Bundle();

				AppUtils.hideKeyboard((EditText) findViewById(R.id.reward_coin));
				setResult(RESULT_OK);
				finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
				break;
			case MSG_REWARD_FAILED:
				String failInfo = null;
				if (msg.obj != null)
					failInfo = (String) msg.obj;

				if (TextUtils.isEmpty(failInfo)) {
					Toast toast = Toast.makeText(ReWardActivity.this,
							R.string.reward_failed, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(ReWardActivity.this,
							failInfo, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private Handler finishHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_COMMENT_FINISH:
				finish();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Drops the full-screen and no-limits flags so the window can be resized when the soft
	 * keyboard opens.
	 */
	private void setSoftInputAdjustResize() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		boolean isFullScreen = (layoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (isFullScreen) {
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(layoutParams);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	private OnClickListener mOnNavigationClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the space view acts here; it is routed through onKeyDown so it behaves exactly
			// like the back key.
			switch (v.getId()) {
			case R.id.space:
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				break;
			}
		}
	};

	/**
	 * Only typed comment text counts (a hint alone does not); non-empty text asks for confirmation
	 * with dialog 0 before leaving.
	 */
	private void doBack() {
		EditText editText = (EditText) findViewById(R.id.editText_content);
		String content = editText.getText().toString();
		if (!TextUtils.isEmpty(content)) {
			showDialog(0);
		} else {
			AppUtils.hideKeyboard(rewardMain);
			finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		switch (keyCode) {
		// Back is always consumed, so the system never finishes the activity directly.
		case KeyEvent.KEYCODE_BACK:
			doBack();
			res = true;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}

		return res;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new CommonDialog.AlertDialogBuilder(this)
				.setTitle(R.string.hite_humoral)
				.setMessage(R.string.reward_comment_content_back)
				.setPositiveButton(R.string.common_btn_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								AppUtils.hideKeyboard(rewardMain);
								finishHandler.sendEmptyMessageDelayed(
										MSG_COMMENT_FINISH, 200);
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
	}

	/**
	 * Takes the same delayed path as the other exits: hide the keyboard, then finish 200 ms later.
	 */
	@Override
	protected boolean finishSpecify() {
		AppUtils.hideKeyboard(rewardMain);
		finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
		return true;
	}

	@Override
	protected void enterAnimation() {
		overridePendingTransition(0, 0);
	}

	@Override
	protected void exitAnimation() {
		overridePendingTransition(0, 0);
	}

	@Override
	public void finish() {
		super.finish();
		// Sent after super.finish, so every closing path reports commentAction. The Bundle is null
		// unless a reward succeeded.
		if (!TextUtils.isEmpty(commentAction)) {
			EventBus.sendEvent(this, commentAction, mEventArgs, true);
		}
	}
}
