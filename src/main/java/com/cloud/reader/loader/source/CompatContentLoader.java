/*
 * Loads a chapter by plain GET download instead of through the SDK call; LoaderFacade picks it
 * only when the chapter item has a non-empty download URL.
 */
package com.cloud.reader.loader.source;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.zone.novelzone.ChapterItem;

/**
 * 容错章节正文下载加载类
 */
public class CompatContentLoader implements ContentLoader {
    @Override
    public ApiResult loadContent(ChapterItem chapterItem, String bulkDownloadUrl, String localPath) {
        // The chapter item itself is unused: the request always targets bulkDownloadUrl, and its
        // result is returned unchanged.
        return DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).openRequest(bulkDownloadUrl, PathUtil.resolvePath(localPath, 20971520L), -1);
    }

    @Override
    @Deprecated
    public ApiResult loadContentByUrl(String bookid, String chapterid, String localPath) {
        // Always throws; id-based loading goes through SdkContentLoader instead.
        throw new RuntimeException("GeneralContentLoaderCompat Usage Error!");
    }
}
