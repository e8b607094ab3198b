/*
 * Base class for the app's activities. It provides a lazily created loading overlay, input
 * blocking while that overlay shows, screen orientation setting, and tracking of whether the app
 * is in the foreground. On resume, each activity pushes itself onto ActivityStack, marks the
 * shared static state as in-app, and starts the notification schedule and the eyestrain reminder.
 * When the app goes to the background or the screen turns off, that state is reset and both timers
 * are cancelled; a screen on/off receiver registered in onCreate does the same. onDestroy removes
 * the activity from the stack, unregisters the receiver, and clears its fields unless setScreen
 * asked to keep them. Subclasses identify themselves by overriding getActivityType, which drives
 * several special cases.
 */
package com.cloud.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cloud.logging.Logger;
import com.cloud.logging.ReferenceCleaner;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookread.EyestrainManager;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.guide.GuideTip;
import com.cloud.reader.home.NotificationScheduler;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.LoadingOverlay;
import com.obnoren.app.EventBusActivity;

public class BaseActivity extends EventBusActivity {

	protected ReadSettings settingContent;
	private LoadingOverlay waiting;
	/**
	 * Holds the last value passed to setScreen: 0 portrait, 1 landscape, 2 unspecified. Any other
	 * value leaves the orientation unchanged.
	 */
	protected int screen_set;// 读取阅读页面的设置

	public static final int FROM_NONE = -1;
	public static final int FROM_APP = 0;
	public static final int FROM_OTHER = 1;

	
	/**
	 * Stops screenChangeReceiver from being registered or unregistered twice.
	 */
	private boolean mIsRegistScreenChangeReiver = false;
	// 动作语义标识 需要处理url时用；  code_开头
		public static final String CODE_VISIT_URL = "code_visit_url";
		public static final String CODE_SEARCH_STYLE = "code_search_style";
		public static final String CODE_SHOW_COMMENT = "code_show_comment";
		public static final String KEY_IS_READ_ONLINE = "is_read_online";
		public static final String KEY_PRIMEVAL_URL = "key_primeval_url";  //  原始的url
		public static final String KEY_ABSOLUTE_PATH = "absolutePath";  // 文件所在的绝对路径
	
	
	/**
	 * Shared by all activities. It becomes FROM_APP on any resume or screen-on and FROM_OTHER on a
	 * reset. It starts as FROM_NONE, so the first reset still cancels the timers.
	 */
	private static int mIsFromOtherApplication = FROM_NONE;
	/**
	 * This is static, so canClickBack measures its interval across all activities.
	 */
	private static long lastClickTime = 0;
	
	/**
	 * activity use type
	 */
	public enum ActivityType {
		other, download_panel, eye_strain, text_view, text_chapter, ro_chapter,view_image,vip_image, chm_index2, chm_viewer2, epub_info, umd_cartoon_browser, image_browser, bookshelf, note_share,info_browser
	}
	/**
	 * Subclasses override this to opt into the special cases in onCreate, onResume and onPause.
	 */
	public ActivityType getActivityType() {
		return ActivityType.other;
	}
	
	
	/**
	 * isenable
	 */
	protected boolean isEnable = false;
	
	public boolean isEnable() {
		return this.isEnable;
	}
	
	/**
	 * keep properties
	 */
	protected boolean keepProperties = false;
	
	//屏蔽点击事件
	protected boolean isInteruptOperation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Image viewer activities drop the cached settings so that getInstance below builds fresh
		// ones.
		if (getActivityType() == ActivityType.view_image) {
			ReadSettings.clearInstance();
		}
		settingContent = ReadSettings.getInstance();
		this.registScreenChangeReceiver();
		if (ActivityType.text_view.equals(getActivityType())) {
			final BaseActivity me = this;
			// Only one text reader is kept: any other text_view activity found in the stack is
			// finished. This runs in onCreate, before onResume pushes the new activity.
			BaseActivity old = ActivityStack.getInstance().findMatching(new ActivityStack.ActivityPredicate() {
				@Override
				public boolean matches(BaseActivity test) {
					return test != null && test.getActivityType() == ActivityType.text_view;
				}
			});
			if (old != null && old != me) {
				old.finish();// 结束旧的
			}
		}

	}

	protected final void showBackWizard() {
		if (GuideTip.isFirstShow(this, GuideTip.TipType.sliding_back)) {
			GuideTip.of(this, GuideTip.TipType.sliding_back).show();
		}
	}

	@Override
	protected void onResume() {	
		super.onResume();
		//统计log
		StatLogger.onPageResume(this);// page resume
		isEnable = true;
		//将Activity压入栈中
		ActivityStack.getInstance().push(this);
		//恢复设置
		this.savePreferences();
		NotificationScheduler.scheduleRepeat();
		
		if (this.getActivityType() == ActivityType.view_image) {
			ReadSettings.clearInstance();
		}
		//初始化
		if (settingContent == null) {
			settingContent = ReadSettings.getInstance();// 获取设置信息
		}
		//开始定时
		if (!EyestrainManager.isSuspended()) {// 没有被护眼助手处理
			EyestrainManager.scheduleReminder();// 护眼提醒
		}
	}

	@Override
	protected void onPause() {
		isEnable = false;
		super.onPause();
		StatLogger.onPagePause(this);// page pause
		if (this.getActivityType() != ActivityType.bookshelf) {
			this.hideWaiting();
		}
		// Resets when no activity is in the foreground or the screen is off. resetPreferences acts
		// only on a change of state, so repeated pauses cancel the timers once.
		if (!ActivityStack.isAppInForeground() || AppUtils.isScreenOffNow()) {
			this.resetPreferences();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().remove(this);
		this.unregistScreenChangeReceiver();
		// Fields are cleared after destroy unless setScreen set keepProperties.
		if (!this.keepProperties) {
			ReferenceCleaner.clearFields(this);
		}
		// Runs after this activity is removed from the stack. If it looks like the app's last
		// activity, the timers are cancelled.
		if (this.supposeExitShuCheng()) {
			resetPreferences();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The overlay is created lazily, so even a call to isWaiting creates it.
	 */
	public LoadingOverlay getWaiting() {
		if (this.waiting == null) {
			waiting = new LoadingOverlay(this);
		}
		return this.waiting;
	}

	public void showWaiting(int message) {
		// Skips the call when the overlay is already showing, so a second call neither re-shows it
		// nor changes the message.
		if(!isWaiting()){
			this.getWaiting().showLoading(message);
		}
	}

	public void showWaiting(Runnable runnable) {
		this.getWaiting().runWithLoading(runnable);
	}

	public void showWaiting(boolean useDefaultY, int message) {
		if(!isWaiting()){
			this.getWaiting().setUseDefaultY(useDefaultY).showLoading(message);
		}
	}
	public void showWaiting(boolean useDefaultY, boolean isAlternate, int message) {
		if(!isWaiting()){
			this.getWaiting().setUseDefaultY(useDefaultY).setAlternateLayout(isAlternate).showLoading(message);
		}
	}

	public void showWaiting(boolean useDefaultY, int message, boolean interuptOperation) {
		// interuptOperation is stored even when the overlay is already visible, so a later call
		// can still switch input blocking on or off.
		isInteruptOperation = interuptOperation;
		if(!isWaiting()){
			this.getWaiting().setUseDefaultY(useDefaultY).showLoading(message);
		}
	}

	public void hideWaiting() {
		if (this.isWaiting()) {
			this.getWaiting().hideLoading();
			// The input block is cleared only when the overlay was actually showing.
			isInteruptOperation = false;
		}
	}

	public boolean isWaiting() {
		return this.getWaiting().isShowing();
	}

	public void savePreferences() {
		Logger.info("$$ **** savePreferences ****");
		if (mIsFromOtherApplication != FROM_APP) {
			mIsFromOtherApplication = FROM_APP;
		}
	}

	public void resetPreferences() {
		Logger.info("$$ **** resetPreferences ****");
		// Only the change into FROM_OTHER cancels the timers; the next onResume restarts them.
		if (mIsFromOtherApplication != FROM_OTHER) {
			mIsFromOtherApplication = FROM_OTHER;
			EyestrainManager.cancelTimer();// 取消护眼助手
			NotificationScheduler.cancelRepeat();
		}
	}
 
	protected boolean setScreen(int screen) {
		this.keepProperties = false;
		switch (screen) {
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
			this.keepProperties = true;
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
			this.keepProperties = true;
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);// 重力
			this.keepProperties = true;
			break;
		default:
			break;
		}
		// The value is saved to ReadSettings even when it is unknown, and the method always
		// returns false.
		this.screen_set = screen;
		ReadSettings.getInstance().setReadScreenSet(screen);// 保存
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if(isInteruptOperation){
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isInteruptOperation){
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean supposeExitShuCheng() {
		// True when the stack is empty. It is also true when the stack holds at most one activity,
		// none of which is the main activity, and this activity is not the main one. Example: a
		// stack holding one non-main activity, called from a non-main activity, gives true.
		return ActivityStack.getInstance().size() == 0 || (ActivityStack.getInstance().size() <= 1 && !ActivityStack.getInstance().containsMatching(new ActivityStack.ActivityPredicate() {
			@Override
			public boolean matches(BaseActivity test) {
				return test != null && test instanceof CloudReader;
			}
		}) && !isMainActivity());
	}

	/**
	 * 是否主界面
	 */
	public boolean isMainActivity() {
		return this instanceof CloudReader;
	}

	public void unregistScreenChangeReceiver() {
		if (mIsRegistScreenChangeReiver) {
			// unregisterReceiver throws if the receiver is not registered. The error is logged and
			// the flag is reset anyway.
			try {
				unregisterReceiver(screenChangeReceiver);
			} catch (Throwable e) {
				Logger.debug(e);
			}
			mIsRegistScreenChangeReiver = false;
		}
	}

	public void registScreenChangeReceiver() {
		if (!mIsRegistScreenChangeReiver) {
			// The flag is set before the attempt, so registration is tried once per instance even
			// if it throws.
			mIsRegistScreenChangeReiver = true;
			// 监听屏幕亮灭，以保存或重置首选项
			try{
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				registerReceiver(screenChangeReceiver, filter);
			}catch(Throwable e){
				Logger.debug(e);
			}
		}
	}

	private final BroadcastReceiver screenChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				resetPreferences();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				savePreferences();
			}
		}
	};
	
	/**
	 * Returns true when more than duration ms have passed since the last call from any activity.
	 * Every call updates the timestamp, so rapid presses keep blocking each other. Example with
	 * duration 2000: a call at 1500 ms after a previous call returns false, and another at 3000 ms
	 * also returns false, because only 1500 ms have passed since 1500.
	 */
	public boolean canClickBack(long duration) {
		boolean result = false;
        long curTime = System.currentTimeMillis();  
        if((curTime - lastClickTime) > duration) {  
        	result = true;
        }  
        lastClickTime = curTime; 
		return result;
	}
	
}
