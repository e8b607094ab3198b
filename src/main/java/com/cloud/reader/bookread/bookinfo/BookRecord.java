/*
 * Holds one NdlInfo row as public fields that BookInfoDatabase reads and writes directly.
 */
package com.cloud.reader.bookread.bookinfo;

public class BookRecord {
    /**
     * 本地化书名 
     */
    public String absoluteFileName = null;
    /**
     * 书摘Id 
     */
    public String bookId = null;
    /**
     * 书名称 
     */
    public String bookName = null;
    /**
     * 类型 如小说，漫画
     */
    public int resType;
    /**
     * 最近取书摘的时间
     */
    public long latestUpdateTime;

    /**
     * 阅读网址
     */
    public String readUrl = null;
    /**
     * 是否有最近更新 
     */
    public boolean newUpdate = false;
    /**
     * Stored in the chapternum column.
     */
    public int chapterNum = 0;
    public int newChapterCount = 0;
    public String latestChapter;//最新章节名称
    public boolean notifyChapterPush;//消息推送
    public boolean notifyBookShelf = true;//书架通知 默认为true
    public String lastUpdateDesc;

    /**
     * Defaults to true, but a record read from the database takes the IsFull column value.
     */
    public boolean isFull = true;//true 整本下载  false 分章节下

    public BookRecord() {

    }

    /**
     * Sets ten fields; notifyChapterPush, notifyBookShelf, isFull and lastUpdateDesc keep their
     * defaults.
     */
    public BookRecord(String absoluteFileName, String bookId, String bookName, int reType, long latestUpdateTime
            , String readUrl, boolean newUpdate, int chapterNum, int newChapterCount, String latestChapter) {
        this.absoluteFileName = absoluteFileName;
        this.bookId = bookId;
        this.bookName = bookName;
        this.resType = reType;
        this.latestUpdateTime = latestUpdateTime;
        this.readUrl = readUrl;
        this.newUpdate = newUpdate;
        this.chapterNum = chapterNum;
        this.newChapterCount = newChapterCount;
        this.latestChapter = latestChapter;
    }
}
