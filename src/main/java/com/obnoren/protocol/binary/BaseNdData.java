/*
 * Base of every parsed response: its constructor runs the subclass's parseData on the raw bytes,
 * and the result state and error message live here. Static helpers turn strings into numbers,
 * booleans and dates and fall back to a default value when parsing fails. Other helpers split
 * strings on a separator and strip one pair of matching quotes from around a value.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;
import android.util.Log;

import com.obnoren.protocol.binary.netreader.ProtocolStatus;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class BaseNdData implements ProtocolStatus,Serializable {

    public static final String SEPARATOR = "#";
    protected static final long serialVersionUID = 1L;
    private static final String TAG = "BaseNdData";
    /**
     * Quote characters stripped when no specific mark is given: single quote first, then double
     * quote.
     */
    private static final String[] INTERPUNCTIONS = {"'", "\""};

    public BaseNdData(byte[] szData) {
        // parseData runs inside this constructor, before the subclass's field initializers; a
        // subclass field with an initializer would overwrite the value that was just parsed.
        parseData(szData);
    }

    public int resultState;
    public String errMsg;
    public long lastModified;

    public static class Pagination implements Serializable {
        private static final long serialVersionUID = 1L;
        /** 总记录数 */
        public int recordNum;
        /** 每页数据数 */
        public int pageSize;
        /** 当前页下标 */
        public int pageIndex;
        /** 页总数 */
        public int pageNum;

        /**
         * Copies all four values from the other object; a null argument leaves this one unchanged.
         */
        public void setPageInfo(Pagination otherPageInfo) {
            if (otherPageInfo != null) {
                recordNum = otherPageInfo.recordNum;
                pageSize = otherPageInfo.pageSize;
                pageIndex = otherPageInfo.pageIndex;
                pageNum = otherPageInfo.pageNum;
            }
        }

        /** After a failed next page: steps back, so the next scroll asks for that page again. Page 1 stays. */
        public void stepBack() {
            if (pageIndex > 1) {
                pageIndex--;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("recordNum: ").append(recordNum)
                    .append(", pageSize: ").append(pageSize)
                    .append(", pageIndex: ").append(pageIndex)
                    .append(", pageNum: ").append(pageNum);
            return sb.toString();
        }
    }

    abstract void parseData(byte[] szData);

    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    /**
     * Any failure, including a null value, logs and returns the default; for example "12a" gives
     * the default and "42" gives 42.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "$$  ERROR: [parseInt]: " + value);
        }
        return defaultValue;
    }

    public static float parseFloat(String value) {
        return parseFloat(value, 0);
    }

    public static float parseFloat(String value, float defaultValue) {
        try {
            defaultValue = Float.parseFloat(value);
        } catch (Exception e) {
            Log.e(TAG, "$$  [parseFloat]" + value);
        }
        return defaultValue;
    }

    public static long parseLong(String value) {
        return parseLong(value, 0);
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            defaultValue = Long.parseLong(value);
        } catch (Exception e) {
            Log.e(TAG, "[parseLong]" + e.getMessage());
        }
        return defaultValue;
    }

    public static boolean parseBoolean(String value) {
        return parseBoolean(value, false);
    }

    /**
     * The default is returned only when value is null, because toLowerCase then throws; any other
     * string gives true only for "1" or "true" in any case, so "0" gives false even with a default
     * of true.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        try {
            defaultValue = "1".equals(value) || "true".equals(value
                    .toLowerCase(Locale.getDefault()));
        } catch (Exception e) {
            Log.e(TAG, "$$  [parseBoolean]: " + value);
        }
        return defaultValue;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns epoch milliseconds, or 0
     * for an empty or unparseable date.
     */
    public static long parseDate(String date) {
        long value = 0;
        try {
            if (!TextUtils.isEmpty(date)) {
                DateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                if (format.parse(date) != null) {
                    value = format.parse(date).getTime();
                }
            }
        } catch (ParseException e) {
            Log.e(TAG, "$$  [parseDate]: " + date);
        }
        return value;
    }

    protected static String[] split(String str) {
        return split(str, "#");
    }

    /**
     * The separator is a regular expression, so special characters must be escaped; null or empty
     * input gives null, not an empty array.
     */
    protected static String[] split(String str, String regex) {
        return !TextUtils.isEmpty(str) ? str.split(regex) : null;
    }

    /**
     * With no mark given, single and then double quotes are stripped in turn; the result is
     * trimmed unless it is null or empty.
     */
    protected static String withoutForeAftInterpunction(String string, String interpunction) {
        if (TextUtils.isEmpty(interpunction)) {
            for (String inter : INTERPUNCTIONS) {
                string = withoutForeAftSingleSign(string, inter);
            }
        } else {
            string = withoutForeAftSingleSign(string, interpunction);
        }
        return !TextUtils.isEmpty(string) ? string.trim() : string;
    }

    /**
     * Removes one enclosing pair only when the inner text has no other copy of the mark, except at
     * its start: "'abc'" becomes "abc", "'a'b'" stays as it is, "''" becomes empty, and a lone "'"
     * is kept.
     */
    private static String withoutForeAftSingleSign(String string, String singleInterpunction) {
        if (!TextUtils.isEmpty(string) &&
                string.length() > 1 &&
                (string.startsWith(singleInterpunction) && string.endsWith(singleInterpunction))) {
            String tempStr = string.substring(1, string.length() - 1);
            int startIndex = tempStr.indexOf(singleInterpunction);
            if (startIndex <= 0) {
                string = tempStr;
            }
        }
        return string;
    }
}
