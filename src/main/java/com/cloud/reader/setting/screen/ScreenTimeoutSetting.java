/*
 * Stores the keep-screen-on mode in the "setting" preferences and turns it into the system
 * screen-off timeout. Modes 1 and 2 map to fixed timeouts, and isKeepScreenOnEnabled treats mode 3
 * as always on. Other modes fall back to a timeout the caller supplies. The system value is
 * written only when SettingsPermission reports write access.
 */
package com.cloud.reader.setting.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;

import com.cloud.reader.setting.SettingsPermission;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 屏幕超时设置
 */
public final class ScreenTimeoutSetting {

	private static final AtomicBoolean awakeFlag = new AtomicBoolean(false);
	
	public static void clearSettings(Context context)
	{
		Editor editor = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The first read saves a default: 2 with write permission, 0 without. Later reads keep that
	 * choice even if the permission changes.
	 */
	public static int getKeepScreenOn(Context context) {
		SharedPreferences tSharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);;
		if (!tSharedPreferences.contains("keep_screen_on")) {
			Editor editor = tSharedPreferences.edit();
			// 默认值取决于是否有修改系统设置的权限
			int defVal = 2;
			if (!SettingsPermission.canWriteSettings(context)) {
				defVal = 0;
			}
			editor.putInt("keep_screen_on", defVal);
			editor.commit();
		}
		// The fallback of 2 is not reached after the block above, because the key now exists.
		return tSharedPreferences.getInt("keep_screen_on", 2);
	}
	
	public static void setKeepScreenOn(Context context, int mode) {
		Editor editor = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE).edit();
		editor.putInt("keep_screen_on", mode);
		editor.commit();
	}

	/**
	 * Returns milliseconds: mode 1 gives 300000 and mode 2 gives 900000. defMode is returned
	 * unchanged, so it must already be in milliseconds.
	 */
	public static int getTimeoutForMode(int mode, int defMode) {
		int timeOut = defMode;
		// 模式 1 为 5 分钟，模式 2 为 15 分钟，其余沿用传入的默认值
		switch (mode) {
		case 1:
			timeOut = 5 * 60 * 1000;
			break;
		case 2:
			timeOut = 15 * 60 * 1000;
			break;
		default:
			timeOut = defMode;
			break;
		}
		return timeOut;
	}

	/**
	 * A null context is ignored. Without write permission, nothing is written and no error is
	 * raised.
	 */
	public static void applyScreenTimeout(Context context, int mode, int defMode) {
		if (context == null) {
			return;
		}
		int timeout = getTimeoutForMode(mode, defMode);
		setScreenOffTimeout(context, timeout);
	}

	/**
	 * Because this reads the stored mode, calling it may save the default mode on first use.
	 */
	public static boolean isKeepScreenOnEnabled(Context context, boolean keepAwake) {
		int keepScreenOn = ScreenTimeoutSetting.getKeepScreenOn(context);
		// 模式 3 为保持常亮
		if (keepScreenOn == 3 || keepAwake) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取当前屏幕超时
	 */
	public static int getScreenOffTimeout(Context context)
			throws Settings.SettingNotFoundException {
		// Throws SettingNotFoundException when the system has no timeout value. The value is in
		// milliseconds.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT);
	}

	/**
	 * 设置屏幕超时
	 * 
	 * @param timeout
	 *            超时时间，单位毫秒
	 */
	public static void setScreenOffTimeout(Context context, int timeout) {
		if (SettingsPermission.canWriteSettings(context)) {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, timeout);
		}
	}
}
