/*
 * Orders read themes by ascending tag; ReadThemeManager.init uses this to sort its theme list.
 */
package com.cloud.reader.setting.theme;

import java.util.Comparator;

/**
 * 阅读主题排序
 */
public class ThemeComparator implements Comparator<ReadThemeItem> {

	@Override
	public int compare(ReadThemeItem lhs, ReadThemeItem rhs) {
		return compareItems(lhs, rhs);
	}

	public int compareItems(ReadThemeItem lhs, ReadThemeItem rhs) {
		return lhs.getTag() - rhs.getTag();
	}
}
