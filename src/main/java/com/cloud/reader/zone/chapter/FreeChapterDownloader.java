/*
 * Chapter downloader whose two unpacked flags start false after construction; setLastUrl and
 * setReferer each set their flag to true when given an empty value or one without "qt", and these
 * overrides never set it back.
 */
package com.cloud.reader.zone.chapter;

import android.text.TextUtils;

public class FreeChapterDownloader extends NovelChapterDownloader {
    public FreeChapterDownloader(String url, String refer) {
        super(url, refer);
        setUrlUnpacked(false);
        setRefererUnpacked(false);
    }

    @Override
    public void setLastUrl(String url) {
        super.setLastUrl(url);
        if(TextUtils.isEmpty(url) || !url.contains("qt")){
            setUrlUnpacked(true);
        }
    }

    @Override
    public void setReferer(String refer) {
        super.setReferer(refer);
        if(TextUtils.isEmpty(refer) || !refer.contains("qt")){
            setRefererUnpacked(true);
        }
    }
}
