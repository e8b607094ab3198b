/*
 * Orders files, zip entries and bookshelf items by stored reading time, most recent first, with
 * pinyin name order as the final tie-break. Times come from the loaded FavoriteCache when possible
 * and otherwise from HistoryDatabase. compare memoises them in timeCache and book summaries in
 * bookInfoCache until reset() clears both. A pair of plain directories is timed by the newest time
 * among its direct children. After setSecondaryOrder(true), ties involving a .cro path are first
 * ordered by BookShelf.getFileOrder.
 */
package com.cloud.reader.browser.sort;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.bookinfo.BookSummary;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.bookshelf.item.BookShelfItem;
import com.cloud.reader.favorite.FavoriteCache;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.ReadHistory;

import java.io.File;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public class LastReadComparator implements SortableComparator<Object> {
    private Boolean secondaryOrder;      // 为了区分一二重排序
    private PinyinComparator nameComparator;
    /**
     * Opened and closed around each group of lookups, so no connection stays open between compare
     * calls.
     */
    private HistoryDatabase mFavoriteDatabase;
    /**
     * Holds read times, keyed by absolute path or zip entry name. For a folder,
     * it holds the maximum of its children. Entries stay until reset().
     */
    private HashMap<String, Long> timeCache;
    private HashMap<String, BookSummary> bookInfoCache;      //按路径缓存的书籍信息

    public LastReadComparator() {
        secondaryOrder = false;
        nameComparator = new PinyinComparator();
        mFavoriteDatabase = new HistoryDatabase();
        timeCache = new HashMap<>();
        bookInfoCache = new HashMap<>();
    }

    /**
     * Call between sorts so that times read for earlier data are fetched again. It also turns the
     * secondary order off, so setSecondaryOrder must be called again after reset.
     */
    public void reset() {

        if (timeCache != null) {
            timeCache.clear();
        }
        if (bookInfoCache != null) {
            bookInfoCache.clear();
        }
        secondaryOrder = false;
    }

    @Override
    public int compare(Object lhs, Object rhs) {

        // Tries to load the favorite cache on every comparison; if it is still not loaded, lookups
        // fall back to the history database.
        if (!FavoriteCache.getInstance().isLoaded()) {
            FavoriteCache.getInstance().load();
        }

        File file1 = null;
        File file2 = null;
        ZipEntry zip1 = null;
        ZipEntry zip2 = null;
        String str1 = null;
        String str2 = null;
        boolean isFolder = false;

        if (lhs == null || rhs == null) {
            throw new IllegalArgumentException("The file of one is null");
        } else if (lhs instanceof File && rhs instanceof File) {
            file1 = (File) lhs;
            file2 = (File) rhs;
            // If either file is missing, both paths stay null and both times come out as 0, so the
            // pair is ordered by name alone.
            if (file1.exists() && file2.exists()) {
                // Only a pair of plain File directories takes the folder route; a file paired with
                // a directory is timed as two books.
                isFolder = file1.isDirectory() && file2.isDirectory();
                str1 = file1.getAbsolutePath();
                str2 = file2.getAbsolutePath();
            }
        } else if (lhs instanceof ZipEntry && rhs instanceof ZipEntry) {
            zip1 = (ZipEntry) lhs;
            zip2 = (ZipEntry) rhs;
            str1 = zip1.getName();
            str2 = zip2.getName();
        } else if (lhs instanceof BookShelfItem && rhs instanceof BookShelfItem) {
            file1 = ((BookShelfItem) lhs).getFile();
            file2 = ((BookShelfItem) rhs).getFile();
            str1 = file1.getAbsolutePath();
            str2 = file2.getAbsolutePath();
            // Bookshelf directories always precede files, before any time is read. Two bookshelf
            // directories are timed by their own path, not by their children.
            if (file1.isDirectory() && file2.isFile()) {
                return -1;
            } else if (file2.isDirectory() && file1.isFile()) {
                return 1;
            }
        }

        long time1 = 0L;
        long time2 = 0L;
        // An exception leaves any time not yet read at 0, so the pair still gets an order.
        try {
            if (isFolder) {
                time1 = getFolderTime(file1);
            } else {
                time1 = getStoredBookTime(str1);
            }
            if (isFolder) {
                time2 = getFolderTime(file2);
            } else {
                time2 = getStoredBookTime(str2);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        int ret = 0;
        // Larger time first: times 500 and 300 give -1, which puts lhs ahead.
        if (time1 < time2) {
            ret = 1;
        } else if (time1 > time2) {
            ret = -1;
        } else {
            // Rank decides only when secondary ordering is on and either side ends in .cro; a rank
            // tie still falls through to the name order.
            if (secondaryOrder && ((str1 != null && str1.endsWith(".cro"))
                    || (str2 != null && str2.endsWith(".cro")))) {
                ret = compareRank(lhs, rhs);
                if (ret != 0) {
                    return ret;
                }
            }
            ret = nameComparator.compare(lhs, rhs);
        }
        return ret;
    }

    /**
     * 按文件序号比较：双方都没有序号时相等，都有序号时序号大者为大，
     * 只有一方有序号时该方为大
     *
     * @return 0相等，1大于,-1小于
     */
    private int compareRank(Object lhs, Object rhs) {
        File file1 = null;
        File file2 = null;
        if (lhs instanceof File && rhs instanceof File) {
            file1 = (File) lhs;
            file2 = (File) rhs;
        }
        if (lhs instanceof BookShelfItem && rhs instanceof BookShelfItem) {
            file1 = ((BookShelfItem) lhs).getFile();
            file2 = ((BookShelfItem) rhs).getFile();
        }
        // Zip entries and mixed pairs have no file to rank, so they tie here and are ordered by
        // name.
        if (file1 == null || file2 == null) {
            return 0;
        }

        int rank1 = BookShelf.getFileOrder(file1);
        int rank2 = BookShelf.getFileOrder(file2);

        // A value of -1 from getFileOrder counts as no rank. For example, ranks 3 and -1 give 1,
        // so the ranked file sorts after the unranked one.
        if (rank1 == -1 && rank2 == -1) {
            return 0;
        } else if (rank1 != -1 && rank2 != -1) {
            return rank1 == rank2 ? 0 : (rank1 > rank2 ? 1 : -1);
        } else if (rank1 != -1) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns 0 for a missing or non-directory file. The folder's time is computed once from its
     * direct children, not deeper levels, and kept in timeCache under its absolute path.
     */
    private long getFolderTime(File f) {
        if (f == null || !f.exists() || !f.isDirectory()) {
            return 0;
        }
        long time;
        String path = f.getAbsolutePath();
        Long cached = timeCache.get(path);
        if (cached == null) {
            File[] files = f.listFiles();
            time = getLatestTime(files);
            timeCache.put(path, time);
        } else {
            time = cached.longValue();
        }
        return time;
    }

    /**
     * Returns the largest child time, or 0 for a null or empty array. With the favorite cache
     * loaded it asks getBookTime for each child. Otherwise it opens the history database once and
     * looks up each child by absolute path, treating a missing record as 0. A database error is
     * logged and the maximum found so far is returned.
     */
    public long getLatestTime(File[] files) {
        long latest = 0l;
        if (files != null && files.length > 0) {
            if (FavoriteCache.getInstance().isLoaded()) {
                for (File f : files) {
                    long time = getBookTime(f.getAbsolutePath());
                    latest = Math.max(latest, time);
                }
            } else {
                try {
                    mFavoriteDatabase.openDatabase();
                    for (File f : files) {
                        ReadHistory item = mFavoriteDatabase.getBookmarkByPath(f.getAbsolutePath());
                        long time = item == null ? 0 : item.getTime();
                        latest = Math.max(latest, time);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    mFavoriteDatabase.close();
                }
            }
        }
        return latest;
    }

    // 缓存未加载时返回-1，由调用方改查数据库
    private long getBookTime(String path) {
        // -1 is kept for the not-loaded case. Once the cache is loaded, a -1 from it is turned
        // into 0 at the end, so callers can tell the two cases apart.
        if (!FavoriteCache.getInstance().isLoaded()) {
            return -1;
        }
        long time = -1l;
        // Books with a book id on the shelf are looked up by it. Others are looked up by path
        // relative to the storage root.
        if (BookShelf.hasBookId(path)) {
            // When the shelf gives no id, the id is taken from the book file's summary; a summary
            // that was found is reused from bookInfoCache on later calls.
            String bookId = BookShelf.getBookId(path);
            if (TextUtils.isEmpty(bookId)) {
                Logger.error("BookShelfItemHelper.getBookIDbyFilePath error !!! ");
                BookSummary summary = bookInfoCache.get(path);
                if (summary == null) {
                    summary = BookArchive.readBookInfo(path);
                    bookInfoCache.put(path, summary);
                }
                if (summary != null) {
                    bookId = summary.getBookId();
                }
            }
            // Without any id, time stays -1 and is returned as 0.
            if (!TextUtils.isEmpty(bookId)) {
                time = FavoriteCache.getInstance().getModifiedTime(bookId);
            }
        } else {
            // Path-keyed cache lookups use the PathUtil.encode form of the path.
            time = FavoriteCache.getInstance().getFileTime(PathUtil.encode(path));
        }
        return time == -1 ? 0 : time;
    }

    /**
     * Memoises per-path read times in timeCache and returns 0 for a null or empty path. Falls back
     * to the history database when the favorite cache is not loaded.
     */
    private long getStoredBookTime(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0l;
        }
        long time = 0l;
        Long cached = timeCache.get(path);
        if (cached != null) {
            time = cached.longValue();
        } else {
            // A result other than -1 is cached directly. -1 means the favorite cache is not
            // loaded, which sends the lookup to the database below.
            time = getBookTime(path);
            if (time != -1) {
                timeCache.put(path, time);
            } else {
                if (TextUtils.isEmpty(path)) {
                    time = 0l;
                } else {
                    cached = timeCache.get(path);
                    if (cached == null) {
                        ReadHistory item = null;
                        // Follows getBookTime: books with a book id are looked up by that id,
                        // taken from the book summary if the shelf has none. Other books are
                        // looked up by the raw path, not the encoded form.
                        if (BookShelf.hasBookId(path)) {
                            String bookId = BookShelf.getBookId(path);
                            if (TextUtils.isEmpty(bookId) && (bookInfoCache.get(path) == null)) {
                                BookSummary mBookSummary = BookArchive.readBookInfo(path);
                                bookInfoCache.put(path, mBookSummary);
                                bookId = mBookSummary == null ? null : mBookSummary.getBookId();
                            }
                            try {
                                mFavoriteDatabase.openDatabase();
                                if (!TextUtils.isEmpty(bookId)) {
                                    item = mFavoriteDatabase.getBookmarkByBookId(bookId);
                                }
                            } catch (Exception e) {
                                Logger.debug(e);
                            } finally {
                                mFavoriteDatabase.close();
                            }
                        } else {
                            try {
                                mFavoriteDatabase.openDatabase();
                                item = mFavoriteDatabase.getBookmarkByPath(path);
                            } catch (Exception e) {
                                Logger.debug(e);
                            } finally {
                                mFavoriteDatabase.close();
                            }
                        }
                        // A missing record or failed query is cached as 0, so the database is not
                        // queried again for this path until reset().
                        time = item == null ? 0 : item.getTime();
                        timeCache.put(path, time);
                    } else {
                        time = cached.longValue();
                    }

                }

            }
        }
        return time;
    }

    @Override
    public void setSecondaryOrder(Boolean isSecond) {
        // Enables rank-based tie-breaking for .cro paths; reset() sets it back to false.
        this.secondaryOrder = isSecond;
    }


}
