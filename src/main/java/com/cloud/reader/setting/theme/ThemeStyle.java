/*
 * A fixed read theme whose tag, colors and background are read once from a style resource in the
 * constructor and never change afterwards.
 */
package com.cloud.reader.setting.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.toutiao.reader.R;

/**
 * 阅读主题样式
 */
public class ThemeStyle implements ReadThemeItem {

	private String name;
	private int tag;
	private int textColor;
	private Drawable background;
	private int backPageColor;

	/**
	 * Uses R.styleable.ReadTheme indexes 0–4. A missing tag gives -1, missing colors give black
	 * text and a white back page, and a missing background leaves the drawable null.
	 */
	ThemeStyle(Context context, int styleId) {
		TypedArray array = context.obtainStyledAttributes(styleId,
				R.styleable.ReadTheme);
		this.name = array.getString(0);
		this.tag = array.getInteger(1, -1);
		this.textColor = array.getColor(2,
				0xFF000000);
		this.background = array
				.getDrawable(3);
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
		return textColor;
	}
	
	@Override
	public Drawable getBackground() {
		return background;
	}
	
	@Override
	public int getBackPageColor() {
		return backPageColor;
	}
}
