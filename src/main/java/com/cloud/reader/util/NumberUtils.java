/*
 * String-to-number helpers that return a fallback instead of throwing.
 */
package com.cloud.reader.util;

import android.text.TextUtils;

import com.cloud.logging.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {

    /**
     * Only the ASCII digits 0-9 match, so signs, spaces and decimal points fail, and null or empty
     * input returns false.
     */
    public static boolean isNumeric(String str) {
        boolean result = false;
        if (!TextUtils.isEmpty(str)) {
            Pattern pattern = Pattern.compile("[0-9]+");
            Matcher isNum = pattern.matcher(str);
            return isNum.matches();
        }

        return result;
    }

    public static int parseInt(String str) {
        return parseIntOrDefault(str, 0);
    }

    /**
     * Empty input and any parse failure, such as "12a" or an out-of-range number, return
     * defaultValue.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {

        int value = defaultValue;
        if(!TextUtils.isEmpty(str)) {
            try {
                value = Integer.parseInt(str);
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
        return value;

    }

}
