package com.obnoren.shelf;

/**
 * 图书实体接口；
 */
public interface ShelfItem {

    /**
     * 图书名；
     */
    String getBookName();

    /**
     * 作者名；
     */
    String getAuthorName();

    /**
     * 标签文案；
     */
    String getTips();

    /**
     * 是否新书；
     */
    boolean isNew();

    /**
     * 最近章节；
     */
    String getUpdateChapterName();

    /**
     * 是否已经置顶；
     */
    boolean isPinned();

    /**
     * 是否已经隐藏；
     */
    boolean isHidden();

    /**
     * 上次阅读章节；
     */
    String getHistoryChapterName();
}
