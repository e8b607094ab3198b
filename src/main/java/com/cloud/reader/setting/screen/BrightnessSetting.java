/*
 * Stores the user's brightness level and a follow-system flag in the "Brightness" preferences. The
 * default level is taken from the system brightness when the class loads.
 */
package com.cloud.reader.setting.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;

import com.cloud.reader.ApplicationInit;

/**
 * 屏幕亮度设置
 */
public class BrightnessSetting {

	private static int defaultBrightness = 70;
	private static int maxBrightness = 100;

	static {
		// This runs on first use of the class and needs ApplicationInit.appContext to be set
		// already. A missing system value gives 70.
		int brightness = Settings.System.getInt(ApplicationInit.appContext.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 70);

		// On devices flagged for the brightness fix, a system value below 25 is replaced by 70, so
		// the default is not that dim.
		if (DeviceBrightnessCompat.getInstance().needsBrightnessFix()
				&& brightness < 25) {
			defaultBrightness = 70;
		}
		else {
			defaultBrightness = brightness;
		}

		// Set to the device's custom maximum (155 for one profile), otherwise 100.
		if (DeviceBrightnessCompat.getInstance().hasCustomMaxBrightness()) {
			maxBrightness = DeviceBrightnessCompat.getInstance()
					.getMaxBrightness();
		}
		else {
			maxBrightness = 100;
		}
	}

	/**
	 * 从配置中获取
	 */
	public static int getBrightness(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Brightness",
				Context.MODE_PRIVATE);
		// Falls back to the load-time default when no level has been saved.
		int brightness = sp.getInt("brightness", defaultBrightness);

		return brightness;

	}

	/**
	 * 保存亮度
	 */
	public static void setBrightness(Context context, int brightness) {
		Editor editor = context.getSharedPreferences("Brightness",
				Context.MODE_PRIVATE).edit();
		editor.putInt("brightness", brightness);
		editor.commit();
	}
	
	/**
	 * 是否跟随系统
	 */
	public static boolean isFollowSystem(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Brightness",
				Context.MODE_PRIVATE);
		// Defaults to true when nothing has been saved.
		return sp.getBoolean("follow_system", true);

	}
	
	/**
	 * 保存跟随系统设置
	 */
	public static void setFollowSystem(Context context, boolean followSystem) {
		Editor editor = context.getSharedPreferences("Brightness",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("follow_system", followSystem);
		editor.commit();
	}
	
	/**
	 * Removes both the level and the follow-system flag, so both getters return their defaults
	 * again.
	 */
	public static void clearBrightness(Context context) {
		Editor editor = context.getSharedPreferences("Brightness",
				Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
