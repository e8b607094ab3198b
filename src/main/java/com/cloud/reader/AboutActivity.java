/*
 * Screen that shows the installed version name and offers three actions: check for an update, send
 * feedback once a login session exists, and replay the shelf tutorial. The update check shows the
 * base class's waiting overlay and passes mUpdateCallback to the UpdateChecker created in
 * onCreate. Each callback hides that overlay on the UI thread before showing a toast or the update
 * dialog. While the overlay is visible, the back key is swallowed, so the user stays here until
 * the check answers.
 */
package com.cloud.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.guide.ShelfGuideActivity;
import com.cloud.reader.update.UpdateCallback;
import com.cloud.reader.update.UpdateChecker;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.toutiao.reader.R;
import com.obnoren.util.AppInfoUtils;

/**
 * 关于+新版本
 */
public class AboutActivity extends BaseActivity {
	/**
	 * The toolbar's back arrow just closes this screen.
	 */
	private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AboutActivity.this.finish();
		}
	};
	private UpdateChecker mUpdateObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about); 
		((Toolbar)findViewById(R.id.toolbar)).setNavigationOnClickListener(mOnNavigationClickListener);
		((TextView)findViewById(R.id.tv_version)).setText(AppInfoUtils.getVersionName(this, ""));
		// The checker is created before the click listeners are attached. The update listener
		// still checks it for null before use.
		mUpdateObserver = UpdateChecker.create(this);  
		findViewById(R.id.check_update_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isActionEnable throttles by the view's hash code: 1500 ms here, 1000 ms for the
				// other two buttons.
				if (AppUtils.isActionEnable(v.hashCode(), 1500)) {// 防止双击
					showWaiting(true, 0);// 显示等待对话框
					if (mUpdateObserver != null)// 检测更新
						mUpdateObserver.checkUpdate(false, mUpdateCallback);
				}
				
			}
		});
		
		findViewById(R.id.feedback_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AppUtils.isActionEnable(v.hashCode(), 1000)) {
					// Feedback is dispatched only from onSessionReady, so nothing happens until
					// the login gate reports a ready session.
					LoginGate.getInstance().requireLogin(AboutActivity.this, new LoginGate.LoginCallback() {
						@Override
						public void onSessionReady() {
							ActionDispatcher.create(AboutActivity.this).dispatch("ndaction:feedback", false);
						}
					});
				}
			}
		});
		
		findViewById(R.id.panel_version) .setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AppUtils.isActionEnable(v.hashCode(), 1000)) {	
				Intent intent = new Intent(AboutActivity.this, ShelfGuideActivity.class);
				intent.putExtra("tutorials", 1);
				AboutActivity.this.startActivity(intent);
				// The bottom-in/top-out transition replaces the default animation. It must come
				// right after startActivity to apply.
				AboutActivity.this.overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
				}
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The sliding-back hint waits until the window has focus, and GuideTip shows it only the
		// first time.
		if (hasFocus) {
			showBackWizard();
		}
	}

	private UpdateCallback mUpdateCallback = new UpdateCallback() {
		// Callbacks are not assumed to run on the UI thread, so the overlay is hidden through
		// runOnUiThread.
		private void hideWaitingOnUi() {
			runOnUiThread(new Runnable() {
				public void run() {
					AboutActivity.this.hideWaiting();
				}
			});
		}

		public void onAlreadyLatest() {
			hideWaitingOnUi();
			ToastUtil.showShort(getString(R.string.softUpdate_label_alreadyLast, AppInfoUtils.getVersionName(AboutActivity.this, "")));
		}
 
		public void onCheckFailed() {
			hideWaitingOnUi();
			ToastUtil.showResShort(R.string.network_error);// 网络错误
		}

		public void onUpdateFound(final String type, final String url, final String note, final String fileName) {
			hideWaitingOnUi();
			// The dialog is posted after the hide request, so both run in that order on the UI
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					if (AboutActivity.this.mUpdateObserver != null)
						mUpdateObserver.showUpdateDialog(url, note, fileName);// 检测到新版本弹出更新对话框
				}
			});
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes Back while the waiting overlay is up, until one of the
			// update callbacks hides it.
			if (this.isWaiting()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


}
