/*
 * Stands in for com.third.cmread.api.ChapterResponse of the China Mobile reading (CMRead) SDK,
 * which is not served: the answer CmreadSso.fetchChapter writes into.
 */
package com.third.cmread.api;

import com.cmread.sdk.model.ChapterInfo;

public class ChapterResponse {
    private ChapterInfo chapterInfo;
    private String message;

    public void setResult(ChapterInfo chapterInfo, String message) {
        this.chapterInfo = chapterInfo;
        this.message = message;
    }

    /** Null when no chapter came back. */
    public ChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public String getMessage() {
        return message;
    }
}
