/*
 * Contract for getting a book's chapter list as an array through a ChapterCache; implementations
 * may throw.
 */
package com.cloud.reader.loader.fetch;

import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.ChapterItem;

public interface ChapterFetcher {

    public ChapterItem[] fetchChapters(ChapterCache chapterCache, String bookid, String bookPage, String rawName, String bookType, int action, boolean detail) throws Exception;

}
