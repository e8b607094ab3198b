/*
 * Stands in for com.cmread.sdk.model.ChapterInfo of the China Mobile reading (CMRead) SDK, which
 * is not served: a fetched chapter, as a list of pages or as one text.
 */
package com.cmread.sdk.model;

import java.util.List;

public class ChapterInfo {
    private List<PageInfo> pageList;
    private String pageContent;

    public ChapterInfo(List<PageInfo> pageList, String pageContent) {
        this.pageList = pageList;
        this.pageContent = pageContent;
    }

    public List<PageInfo> getPageList() {
        return pageList;
    }

    public String getPageContent() {
        return pageContent;
    }
}
