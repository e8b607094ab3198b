package com.obnoren.shelf;

/**
 * 历史记录项接口；
 */
public interface HistoryItem {

    /**
     * 返回图书名字；
     */
    String getBookName();

    /**
     * 返回章节名字；
     */
    String getChapterName();

    /**
     * 返回阅读百分比；
     */
    String getReadPercent();

    /**
     * 返回最近阅读时间；
     */
    long getLastReadTime();
}
