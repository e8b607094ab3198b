/*
 * Converts bookmarks between objects and strings: encode writes nd:, the type, `~, the value and,
 * with text, `~ and the text, while the constructor reads that form, a bare number or free text
 * back.
 */
package com.cloud.reader.bookmark;

import android.text.TextUtils;

import com.cloud.logging.StringUtils;

public class Bookmark {
    private int chapterIndex = -1;
    private int pageNumber = -1;
    private String text;
    private int type = 0;
    private long value;

    public static String encode(int type, long value, String text) {
        // e.g. encode(101, 42, "abc") gives nd:101`~42`~abc.
        String encodedData = "nd:" + type + "`~" + value;
        if (text != null) {
            return encodedData + "`~" + text;
        }
        return encodedData;
    }

    private long offset;

    public long getValue() {
        return this.value;
    }

    public boolean isValidType() {
        // Only types 101 to 103 and 201 to 203 count; free text parses as type 1 and empty input
        // stays 0, both invalid.
        switch (this.type) {
            case 101:
            case 102:
            case 103:
            case 201:
            case 202:
            case 203:
                return true;
            default:
                return false;
        }
    }

    /**
     * Parses either a plain offset or an "nd:" encoded bookmark, which may carry
     * a nested "nd:" block with chapter, offset and page information.
     */
    public Bookmark(String bookmarkString) {
        // Null or empty input keeps type 0 and value 0.
        if (!TextUtils.isEmpty(bookmarkString)) {
            try {
                this.value = Long.parseLong(bookmarkString);
                // A bare number such as "1234" becomes type 203 with value 1234.
                this.type = 203;
            } catch (NumberFormatException e) {
                if (bookmarkString.startsWith("nd:")) {
                    // At most 3 fields, so a `~ inside the text stays part of the text.
                    String[] split = bookmarkString.substring("nd:".length()).split("`~", 3);
                    if (split == null) {
                        return;
                    }
                    if (split.length == 0) {
                        return;
                    }
                    this.type = StringUtils.parseIntOr(split[0], 0);
                    // A type of 0 stops parsing with value and text left unset.
                    if (this.type != 0) {
                        if (split.length > 1) {
                            this.value = StringUtils.parseLongOr(split[1], 0L);
                        }
                        if (split.length > 2) {
                            this.text = split[2];
                            if (this.text != null && this.text.startsWith("nd:")) {
                                // A nested nd: text splits into chapter index, offset, page number
                                // and text, e.g. nd:3`~512`~7`~note; with fewer than 4 fields the
                                // whole nested string stays as text.
                                split = this.text.substring("nd:".length()).split("`~", 4);
                                if (split.length >= 4) {
                                    this.chapterIndex = StringUtils.parseIntOr(split[0], -1);
                                    this.offset = StringUtils.parseLongOr(split[1], -1L);
                                    this.pageNumber = StringUtils.parseIntOr(split[2], -1);
                                    this.text = split[3];
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Any other string is kept whole as type 1 text.
                this.type = 1;
                this.text = bookmarkString;
            }
        }
    }

    @Override
    public String toString() {
        // Only type, value and text are re-encoded, so chapterIndex, offset and pageNumber do not
        // round-trip.
        return encode(this.type, this.value, this.text);
    }
}
