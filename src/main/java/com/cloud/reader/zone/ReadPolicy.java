/*
 * Returns 5 as the default resource type, and allows access only when resType is below 1 and
 * AppUtils.getPurchaseFlag returns true.
 */
package com.cloud.reader.zone;

import com.cloud.reader.util.AppUtils;

public class ReadPolicy {
	public static int getDefaultResType() {
		return 5;
	}

	public static boolean isAllowed(String bizId, String chapterId, int resType) {
		return ((resType < 1) && (AppUtils.getPurchaseFlag(bizId, chapterId)));
	}
}
