/*
 * Contract for saving one chapter's text to a local file, given either a chapter item or a book id
 * and chapter id.
 */
package com.cloud.reader.loader.source;

import com.cloud.reader.common.ApiResult;
import com.cloud.reader.zone.novelzone.ChapterItem;

/**
 * 正文加载接口
 */
public interface ContentLoader {

    public ApiResult loadContent(ChapterItem chapterItem, String bulkDownloadUrl, String localPath);

    public ApiResult loadContentByUrl(String bookid, String chapterid, String localPath);

}
