/*
 * Turns an ampersand-separated key=value string into a DownloadBookInfo. parseBookParams splits
 * the input and matches each segment's key, ignoring case, against a fixed set of prefixes. It
 * URL-decodes each value through decodeParam and stores it on the result. Afterwards it fills a
 * missing book name from the book id and keeps the whole input as the local path.
 */
package com.cloud.reader.common;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.bookread.download.DownloadBookInfo;

import java.net.URLDecoder;
import java.util.Locale;

public class BookParamParser {
    public static DownloadBookInfo parseBookParams(String localPath) {
        DownloadBookInfo downLoadParams = new DownloadBookInfo();
        Logger.info("split" + localPath);
        // A null localPath throws here. Segments that match no prefix, including empty ones from a
        // doubled '&', are ignored. A key that appears again later overwrites the earlier value,
        // e.g. name=A&bookname=B yields B.
        for (String str : localPath.split("&")) {
            // Lower-casing affects only the comparison. The substring offset is the prefix length
            // (9 for bookname=), so BookName=X still yields X in its original case.
            if (str.toLowerCase(Locale.ROOT).startsWith("bookname=")) {
                String decode = decodeParam(str.substring(9));
                downLoadParams.setBookName(decode);
                Logger.info("bookname:" + decode);
            } else if (str.toLowerCase(Locale.ROOT).startsWith("name=")) {
                String decode = decodeParam(str.substring(5));
                downLoadParams.setBookName(decode);
                Logger.info("bookname:" + decode);
            } else if (str.toLowerCase(Locale.ROOT).startsWith("bookid=")) {
                String decode = decodeParam(str.substring(7));
                Logger.info("bookId:" + decode);
                downLoadParams.setBookId(decode);
            } else if (str.toLowerCase(Locale.ROOT).startsWith("siteid=")) {
                String decode = decodeParam(str.substring(7));
                downLoadParams.setSiteId(decode);
                Logger.info("siteId:" + decode);
            } else if (str.toLowerCase(Locale.ROOT).startsWith("srcid=")) {
                decodeParam(str.substring(6));
            } else if (str.toLowerCase(Locale.ROOT).startsWith("xmlpath=")) {
                decodeParam(str.substring(8));
            } else if (str.toLowerCase(Locale.ROOT).startsWith("url=")) {
                downLoadParams.setDownloadUrl(decodeParam(str.substring(4)));
            } else if (str.toLowerCase(Locale.ROOT).startsWith("restype=")) {
                try {
                    // restype and type both feed the priority, so whichever appears last wins. A
                    // non-numeric value is only logged and leaves the priority unchanged.
                    downLoadParams.setPriority(Integer.valueOf(str.substring(8)).intValue());
                } catch (NumberFormatException e) {
                    Logger.info("restype:" + str);
                }
            } else if (str.toLowerCase(Locale.ROOT).startsWith("id=")) {
                // id= is only a fallback, applied while no book id is set. That lets bookid= win
                // wherever it appears: id=7&bookid=12 and bookid=12&id=7 both give 12.
                if (TextUtils.isEmpty(downLoadParams.getBookId())) {
                    String decode = decodeParam(str.substring(3));
                    Logger.info("bookId:" + decode);
                    downLoadParams.setBookId(decode);
                }
            } else if (str.toLowerCase(Locale.ROOT).startsWith("type=")) {
                try {
                    downLoadParams.setPriority(Integer.valueOf(str.substring(5)).intValue());
                } catch (NumberFormatException e) {
                    Logger.info("type:" + str);
                }
            }
        }
        // Example: BookID=12&type=3 has no name, so the book name becomes "12". The id is copied
        // even when it too is unset.
        if (TextUtils.isEmpty(downLoadParams.getBookName())) {
            downLoadParams.setBookName(downLoadParams.getBookId());
        }
        downLoadParams.setLocalPath(localPath);
        return downLoadParams;
    }

    /**
     * URLDecoder throws IllegalArgumentException on a malformed escape such as a trailing %. The
     * raw value is returned instead, so one bad field does not abort parsing. The single-argument
     * decode uses the platform default charset and turns + into a space.
     */
    private static String decodeParam(String value) {
        try {
            return URLDecoder.decode(value);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
