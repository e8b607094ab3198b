/*
 * Adapts a stored reading-history record to the shelf's HistoryItem view. The constructor derives
 * a display title, chapter label, file path, read time and percentage once, and the getters only
 * return those cached values. The path may be replaced by the first shelf entry filed under the
 * record's book id. toFileEntry turns that path into a file-backed shelf item that shows the
 * derived title instead of the file's own name. Nothing is recomputed later, so changes to the
 * wrapped record after construction are not reflected by the getters.
 */
package com.cloud.reader.bookshelf;

import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookshelf.item.BookShelfItem;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.util.AppUtils;
import com.obnoren.shelf.HistoryItem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 阅读历史记录扩展类.
 */
public class BookshelfItem implements HistoryItem {
    /**
     * Starts as the record's stored book name, and is replaced by the encoded path of the first
     * shelf entry under the book id when one exists.
     */
    private String path;
    private String bookId;
    private String chapterName;
    /**
     * Chapter URL from the record; a non-empty value changes both how the title is derived and how
     * toFileEntry falls back when the path is unreadable.
     */
    private String action;
    private String title;
    /**
     * Last read time in epoch milliseconds; it stays 0 when the stored text does not parse.
     */
    private long timestamp;
    private int progress;
    private ReadHistory item;

    /**
     * Constructor.
     */
    public BookshelfItem(ReadHistory item) {
        this.item = item;

        loadFields();
    }

    /**
     * Runs once, from the constructor, and every getter depends on the fields it fills.
     */
    private void loadFields() {
        chapterName = item.getChapterName();

        String bookName = item.getBookName();

        action = item.getChapterURL();
        bookId = item.getBookID();

        // Because && binds tighter than ||, this branch needs a chapter name plus either a
        // non-empty chapter URL or a book name ending in ".txt" or "gif".
        if (chapterName != null && (action != null && !action.equals("")
                || bookName.endsWith(".txt") || bookName.endsWith("gif"))) {
            title = bookName;

            int pos = title.lastIndexOf("/");
            String name = title.substring(pos + 1);

            // When the URL yields a name, that name replaces the file-name title; when it yields
            // null, the chapter label is cleared instead.
            String nameInFile = AppUtils.getBookName(action);

            if (nameInFile == null) {
                chapterName = "";
            } else {
                name = nameInFile;
            }

            chapterName = AppUtils.trimLeadingBlank5(chapterName);

            if (!TextUtils.isEmpty(chapterName)) {
                chapterName = chapterName.trim();
            }

            title = name;
        } else {
            // Keeps only the last path segment, e.g. "/sdcard/books/a.txt" gives "a.txt"; with no
            // slash, lastIndexOf returns -1 and the whole name is kept.
            title = bookName.substring(bookName.lastIndexOf("/") + 1);
        }

        title = BookFileUtils.toDisplayText(title);
        chapterName = BookFileUtils.toDisplayText(chapterName);

        path = item.getBookName();

        // A book id of "0" is treated like an empty one, so no shelf lookup is made.
        if (!TextUtils.isEmpty(item.getBookID()) && !(item.getBookID().equals("0"))) {
            ArrayList<BookShelf.BookItem> items = new BookShelf.DbHelper().queryItemsByParent(item.getBookID());

            if ((items != null) && !items.isEmpty()) {
                // Only the first returned item is used, because the loop breaks after one
                // assignment.
                for (BookShelf.BookItem tItem: items) {
                    path = PathUtil.encode(tItem.path);
                    break;
                }
            }
        }

        // Expects the pattern yyyy-MM-dd HH:mm:ss in the default locale; on a ParseException the
        // trace is printed and timestamp keeps its default.
        try {
            timestamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).parse(item.getLastReadTime())
                        .getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        progress = item.getPercentum();
    }

    /**
     * Gets item object.
     *
     * @return item object.
     */
    public ReadHistory getItem() {
        return item;
    }

    @Override
    public String getBookName() {
        return title;
    }

    @Override
    public String getChapterName() {
        return chapterName;
    }

    @Override
    public String getReadPercent() {
        // For example, progress 45 gives "45%".
        return progress + "%";
    }

    @Override
    public long getLastReadTime() {
        return timestamp;
    }

    /**
     * Converts to shelf item.
     *
     * @return BookShelfItem
     */
    public BookShelfItem toFileEntry() {
        BookShelfItem fileEntry = null;
        // An unresolved path is kept as stored when there is no action, and otherwise converted
        // with resolvePath. Returns null only when the result is empty.
        String realPath = PathUtil.getReadablePath(path);

        if (TextUtils.isEmpty(realPath)) {
            map:
            {
                if (TextUtils.isEmpty(action)) {
                    realPath = path;

                    break map;
                }

                realPath = PathUtil.resolvePath(path);
            }
        }

        // The method returns null when no non-empty path could be resolved.
        if (!TextUtils.isEmpty(realPath)) {
            BookShelfItem e = new NamedFile(new File(realPath), title);

            // For this archive type, the item also gets the book id.
            if (BookArchive.isCroFile(realPath)) {
                e.setBookId(bookId);
            }

            fileEntry = e;
        }

        return fileEntry;
    }

    /**
     * Shelf item whose displayed name is the derived title; an empty title falls back to the
     * superclass name.
     */
    static class NamedFile extends BookShelfItem {
        private String displayName;

        public NamedFile(File file, String displayName) {
            super(file);
            this.displayName = displayName;
        }

        @Override
        public String getBookName() {
            String n;

            if (!TextUtils.isEmpty(displayName)) {
                n = displayName;
            } else {
                n = super.getBookName();
            }

            return n;
        }
    }
}
