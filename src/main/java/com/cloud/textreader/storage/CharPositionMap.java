/*
 * Maps a character index in one decoded line to an absolute byte offset in the file: the line's
 * starting byte offset plus the encoded length of the text before that index, in the charset given
 * by code. Callers set text, charset code and starting offset first; computed prefix lengths are
 * cached by index.
 */
package com.cloud.textreader.storage;

import com.cloud.logging.Logger;

import java.util.HashMap;

public class CharPositionMap {
    private String text;
    private long byteOffset = 0;
    private int charsetCode;
    private int cachedLength = -1;
    private HashMap<Integer, Integer> charPositionCache = null;

    /**
     * Computed once; a null or empty text gives 0.
     */
    public final int getCachedLength() {
        if (cachedLength == -1) {
            if (text != null && text.length() != 0)
                cachedLength = text.length();
            else
                cachedLength = 0;
        }
        return cachedLength;
    }

    public void setCharset(int charsetCode) {
        this.charsetCode = charsetCode;
    }

    public void setByteOffset(long offset) {
        this.byteOffset = offset;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Example: text "中a" with code 1 (GBK) and byte offset 100, index 2 encodes "中a" as 3 bytes
     * and returns 103.
     */
    public long getCharLocation(int index) {
        long offset = 0;
        if (index == 0)
            return byteOffset;

        if (charPositionCache == null)
            charPositionCache = new HashMap<Integer, Integer>();

        Integer key = new Integer(index);
        Integer byteIndex = charPositionCache.get(key);

        if (byteIndex != null) {
            offset = byteIndex.intValue();
            // The cache holds lengths relative to byteOffset, so a later setByteOffset still gives
            // the right sum.
            return offset + byteOffset;
        } else {
            try {
                // -1 is treated as 0, an empty prefix, but the result is still cached under key
                // -1.
                if (index == -1) {
                    Logger.error("index error -1");
                    index = 0;
                }

                switch (this.charsetCode) {
                    case 5:// Big5,繁体
                        byteIndex = new Integer(text.substring(0, index).getBytes("Big5").length);
                        break;
                    case 1:// GBK，简体
                        byteIndex = new Integer(text.substring(0, index).getBytes("GBK").length);

                        break;
                    case 2:// UTF16-LE
                        byteIndex = new Integer(text.substring(0, index).getBytes("UTF-16LE").length);

                        break;
                    case 3:// UTF8
                        byteIndex = new Integer(text.substring(0, index).getBytes("utf8").length);

                        break;
                    case 4:// UTF16-BE
                        byteIndex = new Integer(text.substring(0, index).getBytes("UTF-16BE").length);
                        break;
                    // Codes outside 1 to 5 count the prefix as 0 bytes.
                    default:
                        Logger.info("getCharLocation() error code ....");
                        byteIndex = 0;
                        break;

                }

            } catch (Exception err) {
                // An index past the text length makes substring throw; like any encoding failure
                // this yields 0 bytes, which is cached.
                Logger.error(err);
                byteIndex = 0;
            }

            // cache the charPosition.
            charPositionCache.put(key, byteIndex);
            offset = byteIndex.intValue();
            return offset + byteOffset;
        }
    }
}
