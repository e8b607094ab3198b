/*
 * Holds a chapter title and start page; toString gives the title, so a list of chapters displays
 * their titles.
 */
package com.cloud.reader.book;

public class Chapter {
    private int startPage;
    private String title;

    public Chapter() {
    }

    @Override
    public String toString() {
        return this.title;
    }

    public Chapter(String title, int startPage) {
        setTitle(title);
        this.startPage = startPage;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
