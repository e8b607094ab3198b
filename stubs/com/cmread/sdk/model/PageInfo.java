/*
 * Stands in for com.cmread.sdk.model.PageInfo of the China Mobile reading (CMRead) SDK, which is
 * not served: one page of a fetched chapter.
 */
package com.cmread.sdk.model;

public class PageInfo {
    private final String pageContent;

    public PageInfo(String pageContent) {
        this.pageContent = pageContent;
    }

    public String getPageContent() {
        return pageContent;
    }
}
