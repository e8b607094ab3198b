/*
 * Fetches a chapter through CmreadSso and saves its text to a local file. The fetched pages are
 * joined, encoded by TextEncoder, cleaned by stripBanner and written out, and the returned
 * ApiResult reports success only when a file path was obtained.
 */
package com.cloud.reader.loader.source;

import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.textreader.storage.TextEncoder;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.util.FileUtils;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cmread.sdk.model.ChapterInfo;
import com.cmread.sdk.model.PageInfo;
import com.third.cmread.CmreadSso;
import com.third.cmread.api.ChapterResponse;

import java.io.File;
import java.util.List;

public class SdkContentLoader implements ContentLoader {
    @Override
    public ApiResult loadContent(ChapterItem chapterItem, String bulkDownloadUrl, String localPath) {
        // bulkDownloadUrl is ignored here; only the item's book and chapter ids reach the fetch.
        return loadContentByUrl(chapterItem.getBookId(), chapterItem.getChapterId(), localPath);
    }

    @Override
    public ApiResult loadContentByUrl(String bookid, String chapterid, String localPath) {
        // Stays at -9 unless a file gets written, so a missing chapter or empty text yields -9
        // with the response's message.
        ApiResult result = new ApiResult(-9);
        ChapterResponse response = new ChapterResponse();
        // The book id loses its last three characters first, e.g. "100234abc" becomes "100234".
        CmreadSso.fetchChapter(LoaderFacade.stripSuffix(bookid), chapterid, response);
        String path = null;
        ChapterInfo chapterInfo = response.getChapterInfo();
        if (chapterInfo != null) {
            StringBuilder stringBuilder = new StringBuilder();
            List<PageInfo> pageInfoList = chapterInfo.getPageList();
            // Pages are appended in list order; with a null or empty page list the chapter-level
            // content is used instead.
            if (pageInfoList != null && pageInfoList.size()>0){
                for (PageInfo pageInfo : chapterInfo.getPageList()) {
                    stringBuilder.append(pageInfo.getPageContent());
                }
            }else{
                stringBuilder.append(chapterInfo.getPageContent());
            }

            String txt = stringBuilder.toString();
            if (!TextUtils.isEmpty(txt)) {
                File file = FileUtils.writeString(stripBanner(TextEncoder.encode(txt)), PathUtil.resolvePath(localPath, 20971520L));
                path = file.getAbsolutePath();
            }
        }
        // Success means only that a file path was obtained; the response message is copied only on
        // failure.
        if (!TextUtils.isEmpty(path)) {
            result.setCode(0);
        } else {
            result.setMessage(response.getMessage());
        }
        return result;
    }

    /**
     * Drops one trailing "]]>" and then every occurrence of the fixed banner text, e.g. "ab]]>"
     * becomes "ab".
     */
    private String stripBanner(String str) {
        if (str.endsWith("]]>")) {
            str = str.substring(0, str.length() - 3);
        }
        int index = str.indexOf("【感谢使用中国移动手机阅读飞悦版】");
        // Searches again from the start after each removal, so joined pieces that form a new
        // banner are removed too.
        while (index > -1) {
            int toindex = index + "【感谢使用中国移动手机阅读飞悦版】".length();
            str = str.substring(0, index) + (toindex < str.length() ? str.substring(toindex) : "");
            index = str.indexOf("【感谢使用中国移动手机阅读飞悦版】");
        }
        return str;
    }
}
