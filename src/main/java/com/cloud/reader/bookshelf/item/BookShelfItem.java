/*
 * Holds one shelf entry, either a book file or a folder, and exposes it through the ShelfItem
 * interface. The loader and the chapter-update checker fill in its display data through setters.
 * The name comes from the file, the pinned state from a non-empty bookId and the badge text from
 * badgeCount.
 */
package com.cloud.reader.bookshelf.item;

import android.text.TextUtils;

import com.cloud.reader.bookshelf.BookFileUtils;
import com.obnoren.shelf.ShelfItem;

import java.io.File;

public class BookShelfItem implements ShelfItem {
    private String bookId = "";
    private String authorName;
    private String subtitle;
    private String extraText = "";
    private String updateTime;
    private String historyChapterName;
    private File file;
    /**
     * Status 0 makes isNew true; the loader sets 1 when BookShelf.queueFile reports true.
     */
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
        // Returns an empty string for a null file; otherwise the file name is passed through
        // BookFileUtils.toDisplayText.
        return file != null ? BookFileUtils.toDisplayText(file.getName()) : "";
    }

    public String getBookId() {
        return this.bookId;
    }

    public String getExtraText() {
        return extraText;
    }

    @Override
    public String getAuthorName() {
        return authorName;
    }

    @Override
    public String getTips() {
        // Caps the badge text: 150 gives "99+", 7 gives "7" and 0 gives null.
        return badgeCount > 99 ? "99+"
                : badgeCount == 0 ? null : String.valueOf(badgeCount);
    }

    @Override
    public boolean isNew() {
        return status == 0;
    }

    @Override
    public String getUpdateChapterName() {
        return subtitle;
    }

    @Override
    public String getHistoryChapterName() {
        return historyChapterName;
    }

    @Override
    public boolean isPinned() {
        // bookId starts as "", so an item is not pinned until a non-empty value is set.
        return !TextUtils.isEmpty(bookId);
    }

    @Override
    public boolean isHidden() {
        // True for every folder item, and false for plain files and for a null file.
        return file != null && file.isDirectory();
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setBadgeCount(int val) {
        badgeCount = val;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setHistoryChapterName(String historyChapterName) {
        this.historyChapterName = historyChapterName;
    }
}
