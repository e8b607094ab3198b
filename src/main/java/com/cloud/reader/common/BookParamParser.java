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
        for (String str : localPath.split("&")) {
            if (str.toLowerCase(Locale.getDefault()).startsWith("bookname=")) {
                String decode = URLDecoder.decode(str.substring(9));
                downLoadParams.setBookName(decode);
                Logger.info("bookname:" + decode);
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("name=")) {
                String decode = URLDecoder.decode(str.substring(5));
                downLoadParams.setBookName(decode);
                Logger.info("bookname:" + decode);
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("bookid=")) {
                String decode = URLDecoder.decode(str.substring(7));
                Logger.info("bookId:" + decode);
                downLoadParams.setBookId(decode);
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("siteid=")) {
                String decode = URLDecoder.decode(str.substring(7));
                downLoadParams.setSiteId(decode);
                Logger.info("siteId:" + decode);
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("srcid=")) {
                URLDecoder.decode(str.substring(6));
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("xmlpath=")) {
                URLDecoder.decode(str.substring(8));
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("url=")) {
                downLoadParams.setDownloadUrl(URLDecoder.decode(str.substring(4)));
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("restype=")) {
                downLoadParams.setPriority(Integer.valueOf(str.substring(8)).intValue());
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("id=")) {
                if (TextUtils.isEmpty(downLoadParams.getBookId())) {
                    String decode = URLDecoder.decode(str.substring(3));
                    Logger.info("bookId:" + decode);
                    downLoadParams.setBookId(decode);
                }
            } else if (str.toLowerCase(Locale.getDefault()).startsWith("type=")) {
                downLoadParams.setPriority(Integer.valueOf(str.substring(5)).intValue());
            }
        }
        if (TextUtils.isEmpty(downLoadParams.getBookName())) {
            downLoadParams.setBookName(downLoadParams.getBookId());
        }
        downLoadParams.setLocalPath(localPath);
        return downLoadParams;
    }
}
