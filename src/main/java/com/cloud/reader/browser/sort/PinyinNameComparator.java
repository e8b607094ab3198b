/*
 * Compares names with the file extension removed. All-digit names are ordered by numeric size.
 * Other names are compared character by character, with CJK ideographs ordered by a weight table
 * loaded per instance from the raw pinyin resource. Chapter items are compared by their URL and
 * other pairs by their String.valueOf text. If the table fails to load, every pair compares as
 * equal.
 */
package com.cloud.reader.browser.sort;

import android.content.Context;

import com.cloud.reader.browser.list.ChapterItem;
import com.toutiao.reader.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

public class PinyinNameComparator implements SortableComparator<Object> {
    /**
     * A per-instance copy, reloaded by every constructor call and indexed by the character minus
     * U+4E00 over the 20902 characters up to U+9FA5.
     */
    private short[] pinyinTable = new short[20902];

    public PinyinNameComparator(Context context) {
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.pinyin);
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
            for (int i = 0; i < 20902; i++) {
                pinyinTable[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
        } catch (Exception e) {
            // Null marks a failed load and makes compare return 0 for every pair.
            pinyinTable = null;
        }
    }

    public void reset() {
    }

    public int compare(Object lhs, Object rhs) {
        if (pinyinTable == null) {
            return 0;
        }
        String str1, str2;
        if (lhs instanceof ZipEntry && rhs instanceof ZipEntry) {
            str1 = ((ZipEntry) lhs).getName();
            str2 = ((ZipEntry) rhs).getName();
        } else if (lhs instanceof File && rhs instanceof File) {
            str1 = ((File) lhs).getName();
            str2 = ((File) rhs).getName();
        } else if (lhs instanceof ChapterItem && rhs instanceof ChapterItem) {
            str1 = ((ChapterItem) lhs).getUrl();
            str2 = ((ChapterItem) rhs).getUrl();
        } else {
            str1 = String.valueOf(lhs);
            str2 = String.valueOf(rhs);
        }

        return compareNames(str1, str2);
    }

    private int compareNames(String firstString, String secondString) {
        // A null name sorts before any non-null one.
        if (firstString == null && secondString == null) {
            return 0;
        } else if (firstString == null && secondString != null) {
            return -1;
        } else if (firstString != null && secondString == null) {
            return 1;
        } else {
            // Cuts at the last dot, so "a.b.txt" becomes "a.b" and ".txt" becomes the empty
            // string.
            int lastIndexOf = firstString.lastIndexOf(".");
            if (!firstString.equals("") && lastIndexOf != -1) {
                firstString = firstString.substring(0, lastIndexOf);
            }
            lastIndexOf = secondString.lastIndexOf(".");
            if (!secondString.equals("") && lastIndexOf != -1) {
                secondString = secondString.substring(0, lastIndexOf);
            }
            int length0 = firstString.length();
            int length1 = secondString.length();
            // The empty string also counts as numeric, so it sorts before any digit name: "" vs
            // "5" gives 0 - 1 = -1.
            if (isNumeric(firstString) && isNumeric(secondString)) {
                // For digit strings without leading zeros, the shorter one is smaller: "9" vs "10"
                // gives 1 - 2 = -1. Equal lengths fall to a digit-by-digit comparison, which
                // matches numeric order.
                if (length0 != length1) {
                    return length0 - length1;
                }
                int count = Math.min(length0, length1);
                for (int index = 0; index < count; index++) {
                    int charValue0 = firstString.charAt(index);
                    int charValue1 = secondString.charAt(index);
                    if (charValue0 == charValue1) {
                        continue;
                    }
                    charValue0 = Character.toUpperCase(charValue0);
                    charValue1 = Character.toUpperCase(charValue1);
                    if (charValue0 == charValue1) {
                        continue;
                    }
                    charValue0 = Character.toLowerCase(charValue0);
                    charValue1 = Character.toLowerCase(charValue1);
                    if (charValue0 == charValue1) {
                        continue;
                    }
                    return charValue0 - charValue1;
                }
                return length0 - length1;
            } else {
                // Same rules as PinyinComparator except that letter case is not folded, so 'B'
                // (66) sorts before 'a' (97).
                for (int i = 0; i < length0 && i < length1; i++) {
                    char charValue0 = firstString.charAt(i);
                    char charValue1 = secondString.charAt(i);
                    if (charValue0 != charValue1) {
                        if (charValue0 >= '\u4e00' && charValue0 <= '\u9fa5' && charValue1 >= '\u4e00' && charValue1 <= '\u9fa5') {
                            if (pinyinTable[charValue0 - '\u4e00'] > pinyinTable[charValue1 - '\u4e00']) {
                                return 1;
                            }
                            return -1;
                        } else if (charValue0 >= '\u4e00' && charValue0 <= '\u9fa5' || charValue1 < '\u4e00' || charValue1 > '\u9fa5') {
                            if (charValue0 >= '\u4e00' && charValue0 <= '\u9fa5' && (charValue1 < '\u4e00' || charValue1 > '\u9fa5')) {
                                return 1;
                            }
                            return charValue0 - charValue1;
                        } else {
                            return -1;
                        }
                    }
                }
                // A name that is a prefix of the other sorts first.
                return length0 - length1;
            }
        }
    }

    /**
     * True when the whole string is made of ASCII digits 0-9, including the empty string; the
     * pattern is compiled on each call.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    @Override
    public void setSecondaryOrder(Boolean isSecond) {
    }
}
