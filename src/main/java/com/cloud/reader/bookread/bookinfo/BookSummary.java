/*
 * Serializable holder for a book's descriptive details such as author, cover image link and
 * introduction, exposed through getters and setters. It has no link to the database code shown,
 * and its resType is a String rather than the int that BookRecord uses.
 */
package com.cloud.reader.bookread.bookinfo;

import java.io.Serializable;

public class BookSummary implements Serializable {
    private String bookName;
    private String author;
    private String bookId;
    private String resType;
    private String imgUrl;
    private String readUrl;
    private String introduction;
    /**
     * This class has setters but no getters for updatetime and chapternum, so their values can be
     * read only through serialization.
     */
    private long updatetime;
    private int chapternum;

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getResType() {
        return resType;
    }

    public void setResType(String type) {
        this.resType = type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getReadUrl() {
        return readUrl;
    }

    public void setReadUrl(String readUrl) {
        this.readUrl = readUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public void setChapternum(int chapternum) {
        this.chapternum = chapternum;
    }
}
