/*
 * Shared view of a read theme: its tag, text color, page background and back-page color.
 */
package com.cloud.reader.setting.theme;

import android.graphics.drawable.Drawable;

/**
 * 阅读主题样式
 */
public interface ReadThemeItem {

	public int getTag();

	public int getTextColor();

	public Drawable getBackground();

	public int getBackPageColor();
}
