package com.cloud.reader.loader.fetch;

import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.ChapterItem;

/**
 * 默认{@link ChapterFetcher}实现，负责分发不同书籍的章节列表的获取流程
 *
 */
public class DefaultChapterFetcher implements ChapterFetcher {

    @Override
    public ChapterItem[] fetchChapters(ChapterCache chapterCache, String bookType, String bookId, String bakUrl, String rawName, int action, boolean refresh) throws Exception {
        // The cache decides whether to reload, and a null result is passed back unchanged.
        ChapterItem[] chapters = chapterCache.loadChapters(bookType, bakUrl, bookId, rawName, refresh);
        // For local books, each non-null chapter gets bakUrl as site id, a ".txt" ending and the
        // cache's completion flag.
        if (LoaderFacade.isLocalBook(bakUrl) && chapters != null) {
            for (ChapterItem chapter : chapters) {
                if (chapter == null) continue;
                chapter.setSiteId(bakUrl);
                chapter.setFileEnding(".txt");
                chapter.setFull(chapterCache.isVipOnly());
            }
        }
        return chapters;
    }

}
