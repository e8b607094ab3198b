package com.cloud.reader.bookshelf.item;

import android.text.TextUtils;

import com.cloud.reader.bookshelf.BookFileUtils;
import com.obnoren.shelf.ShelfItem;

import java.io.File;

public class BookShelfItem implements ShelfItem {
    private String coverPath = "";
    private String title;
    private String subtitle;
    private String extraText = "";
    private String author;
    private String favoriteId;
    private File file;
    private int status = 0;
    private int badgeCount = 0;

    public BookShelfItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    @Override
    public String getBookName() {
        return file != null ? BookFileUtils.toDisplayText(file.getName()) : "";
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    public String getExtraText() {
        return extraText;
    }

    @Override
    public String getAuthorName() {
        return title;
    }

    @Override
    public String getTips() {
        // Counts above 99 show as "99+" and zero gives null, so no badge text. Anything else,
        // negatives included, is shown as its digits: 150 gives "99+" and 7 gives "7".
        return badgeCount > 99 ? "99+"
                : badgeCount == 0 ? null : String.valueOf(badgeCount);
    }

    @Override
    public boolean isNew() {
        // True only while status is 0, which is also the value before setStatus is called.
        return status == 0;
    }

    @Override
    public String getUpdateChapterName() {
        return subtitle;
    }

    @Override
    public String getHistoryChapterName() {
        return favoriteId;
    }

    @Override
    public boolean isPinned() {
        // coverPath starts as "", so an item is not pinned until a non-empty value is set.
        return !TextUtils.isEmpty(coverPath);
    }

    @Override
    public boolean isHidden() {
        // A null file counts as not hidden.
        return file != null && file.isDirectory();
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBadgeCount(int val) {
        badgeCount = val;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }
}
