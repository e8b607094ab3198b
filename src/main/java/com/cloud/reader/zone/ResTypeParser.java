/*
 * Reads the integer after a case-insensitive "resType=" key in an ampersand-separated parameter
 * string. It returns -1 for null or empty input, or when no pair carries the key.
 */
package com.cloud.reader.zone;

import com.cloud.logging.Logger;

import java.util.Locale;

public class ResTypeParser {
	public static int parseResType(String params) {
		if ((params == null || params.equals(""))) {
			return -1;
		} else {// 有resType参数的请求
			return parseResTypeFromParams(params);
		}
	}

	/**
	 * 从参数中获取resType
	 */
	private static int parseResTypeFromParams(String params) {
		Logger.info("split"+params);
		String[] resTypes = params.split("&");
		int resType = -1;
		for (String string : resTypes) {
			if (string.toLowerCase(Locale.getDefault()).startsWith(
					"restype=")) {
				// Offset 8 skips the "restype=" prefix, so "resType=8" yields "8".
				String strResType = string.substring(8);
				try {
					resType = Integer.valueOf(strResType);
				} catch (Exception e) {
					// A non-numeric value falls back on a search of the whole string: "resType=5x"
					// gives 5 because "restype=5" occurs in it; with neither 5 nor 8 found it
					// still returns 5.
					if (params.toLowerCase(Locale.getDefault()).indexOf(
							"restype=5") != -1) {
						resType = 5;
					} else if (params.toLowerCase(Locale.getDefault()).indexOf(
							"restype=8") != -1) {
						resType = 8;
					} else {
						Logger.errorMarker();
						resType = 5;
					}

				}
				// Only the first matching pair is used.
				break;
			}
		}
		return resType;
	}
}
