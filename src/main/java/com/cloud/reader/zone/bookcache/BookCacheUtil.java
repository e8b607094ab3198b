/*
 * Looks up and updates book records in the book-info database, opening a fresh BookInfoDatabase
 * for each call and closing it in a finally block so no handle outlives the call. Any exception is
 * logged and turned into a null or false result instead of reaching the caller.
 */
package com.cloud.reader.zone.bookcache;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.bookinfo.BookInfoDatabase;
import com.cloud.reader.bookread.bookinfo.BookRecord;

public class BookCacheUtil {

    /**
     * Returns null for a null or empty id without opening the database, and also when opening or
     * querying throws.
     */
    public static BookRecord findBook(String bookId) {
        BookRecord book = null;
        if (!TextUtils.isEmpty(bookId)) {
            BookInfoDatabase mDatabase = null;
            try {
                mDatabase = new BookInfoDatabase(
                        ApplicationInit.appContext);
                mDatabase.openDatabase();
                book = mDatabase.queryBook(bookId);
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                if (mDatabase != null) {
                    mDatabase.closeDatabase();
                }
            }
        }
        return book;
    }

    /**
     * Returns what updateFullFlag reports, or false if opening or updating throws; the database is
     * closed in both cases.
     */
    public static boolean saveBook(BookRecord book, boolean isFull) {
        boolean isSaved = false;
        BookInfoDatabase mDatabase = null;
        try {
            mDatabase = new BookInfoDatabase(ApplicationInit.appContext);
            mDatabase.openDatabase();
            isSaved = mDatabase.updateFullFlag(book, isFull);
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (mDatabase != null) {
                mDatabase.closeDatabase();
            }
        }
        return isSaved;
    }
}
