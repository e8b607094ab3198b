/*
 * Toggles FLAG_KEEP_SCREEN_ON on an Activity's window from two inputs: the saved keep-screen-on
 * mode and a runtime keepAwake switch. The constructor applies the flag at once. setKeepAwake and
 * refresh reapply it only when one of the inputs changes.
 */
package com.cloud.reader.setting.screen;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenAwakeKeeper {
	private AtomicBoolean keepAwake;
	private int savedMode;
	private Activity activity;

	public ScreenAwakeKeeper(Activity activity) {
		super();
		this.activity = activity;
		init();
	}

	private void init() {
		savedMode = ScreenTimeoutSetting.getKeepScreenOn(activity);
		keepAwake = new AtomicBoolean(false);
		applyFlags();
	}

	public void setKeepAwake(boolean keepAwake) {
		if (this.keepAwake != null) {
			// Succeeds only when the value actually flips, so repeated calls with the same value
			// leave the window alone.
			if (this.keepAwake.compareAndSet(!keepAwake, keepAwake)) {
				applyFlags();
			}
		}
	}

	/**
	 * Re-reads the stored mode and reapplies the flag only when the mode differs from the last
	 * value seen.
	 */
	public void refresh() {
		if (savedMode != ScreenTimeoutSetting.getKeepScreenOn(activity)) {
			savedMode = ScreenTimeoutSetting.getKeepScreenOn(activity);
			applyFlags();
		}
	}

	private synchronized void applyFlags() {
		if (activity == null) {
			return;
		}
		// The flag is on when the stored mode is 3 or keepAwake is true.
		boolean hasFlag = ScreenTimeoutSetting.isKeepScreenOnEnabled(activity, this.keepAwake != null
				&& this.keepAwake.get());
		if (hasFlag) {
			Window window = activity.getWindow();
			if (window != null) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		else {
			Window window = activity.getWindow();
			if (window != null) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
}
