/*
 * A read theme whose text and page colors start from a style resource and can be overridden
 * through its own preferences file. Each getter reads the saved value first and falls back to the
 * style value loaded in the constructor. A setter therefore takes effect on the next get without
 * reloading. clearSettings removes every override, which returns the theme to its style colors.
 */
package com.cloud.reader.setting.theme;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.toutiao.reader.R;

/**
 * 阅读主题编辑
 */
public class EditableTheme implements ReadThemeItem {

	private String name;
	private String prefsName;
	private int tag;
	private int textColor;
	private int pageColor;
	private int backPageColor;
	private Context appContext;

	/**
	 * Only the application context is kept, so holding the theme does not hold the passed context.
	 * Attribute indexes 0–4 follow R.styleable.ReadTheme. A missing tag gives -1, and missing
	 * colors give opaque black text and white pages.
	 */
	EditableTheme(Context context, String prefsName, int styleId) {
		this.appContext = context.getApplicationContext();
		this.prefsName = prefsName;
		TypedArray array = context.obtainStyledAttributes(styleId,
				R.styleable.ReadTheme);
		this.name = array.getString(0);
		this.tag = array.getInteger(1, -1);
		this.textColor = array.getColor(2,
				0xFF000000);
		this.pageColor = array.getColor(3,
				0xFFFFFFFF);
		this.backPageColor = array.getColor(
				4, 0xFFFFFFFF);
		array.recycle();

	}

	@Override
	public int getTag() {
		return tag;
	}

	@Override
	public int getTextColor() {
		return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
				.getInt("textColor", textColor);
	}

	/**
	 * Builds a new ColorDrawable on each call, so it always reflects the latest saved page color.
	 */
	@Override
	public Drawable getBackground() {
		int pageColor = getPageColor();
		return new ColorDrawable(pageColor);
	}

	public int getPageColor() {
		return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
				.getInt("pageColor", pageColor);
	}

	/**
	 * Saves the text color that getTextColor then returns.
	 */
	public void setTextColor(int color) {
		Editor editor = appContext.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE).edit();
		editor.putInt("textColor", color);
		editor.commit();
	}

	/**
	 * Saves the page color that getPageColor and getBackground then use.
	 */
	public void setPageColor(int color) {
		Editor editor = appContext.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE).edit();
		editor.putInt("pageColor", color);
		editor.commit();
	}

	/**
	 * Reads a saved backPageColor if one is present, otherwise the style value.
	 */
	@Override
	public int getBackPageColor() {
		return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
				.getInt("backPageColor", backPageColor);
	}

	/**
	 * ReadThemeManager.resetThemes calls this to drop the user's colors.
	 */
	public void clearSettings() {
		Editor editor = appContext.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
