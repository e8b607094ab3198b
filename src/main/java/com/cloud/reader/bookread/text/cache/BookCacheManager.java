/*
 * Keeps a process-wide in-memory map from a book's source URL to its BookInfo. The map is backed
 * by one serialized file per book in a cache folder. getBookInfo falls back to the file when the
 * map has no entry, or when a cached page is needed and the entry lacks one. cacheBookInfo updates
 * both the map and the file. openBook records the current book, drops the cached pages of all
 * other books held in memory, and invalidates the current book's cache when its saved chapter
 * differs from the requested one.
 */
package com.cloud.reader.bookread.text.cache;

import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.logging.StringUtils;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class BookCacheManager {
    /**
     * Keyed by BookInfo.getSourceUrl(). A value can be null after invalidateCurrent.
     */
    private HashMap<String, BookInfo> cacheMap;
    private String currentBookId;

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        protected static BookCacheManager instance = new BookCacheManager();
    }

    public static BookCacheManager getInstance() {
        return SingletonHolder.instance;
    }

    private BookCacheManager() {
        cacheMap = new HashMap<String, BookInfo>();
    }

    public BookInfo getBookInfo(String bookIdentify, boolean needPage) {
        BookInfo book = cacheMap.get(bookIdentify);
        // When the map holds an entry without a cached page and needPage is true, the file result
        // replaces it in the return value. If there is no file, null is returned even though the
        // map still keeps the old entry.
        if (book == null
                || (needPage && (book.getBookReadState() == null || book
                        .getBookReadState().getCachePageDrawHelper() == null))) {
            // 如果需要缓存页才能拿到， 但当前没有缓存页，或者不需要缓存页，但当前的缓存对象为空， 则尝试从缓存里读
            book = loadFromFile(bookIdentify);
            if (book != null) {
                cacheMap.put(bookIdentify, book);
            }
        }

        return book;
    }

    public BookInfo getCurrentBookInfo() {
        return !TextUtils.isEmpty(currentBookId) ? cacheMap.get(currentBookId)
                : null;
    }

    public void openBook(String bookIdentify, int chapterIndex) {
        currentBookId = bookIdentify;
        clearOtherReadStates(bookIdentify);
        BookInfo info = getBookInfo(bookIdentify, true);
        if (info != null) {
            // A non-null result here has a read state: it came either from the map with a cached
            // page, or from a file that cacheBookInfo only writes for such entries. A different
            // chapter means the cached page is stale, so the file is deleted and the map entry is
            // set to null.
            if (info.getBookReadState().getChapterIndex() != chapterIndex) {
                invalidateCurrent();
            }
        }
    }

    public void cacheBookInfo(BookInfo info) {
        // Only entries that carry a laid-out page are kept and written to disk.
        if (info != null && info.getBookReadState() != null
                && info.getBookReadState().getCachePageDrawHelper() != null) {
            cacheMap.put(info.getSourceUrl(), info);
            saveToFile(info);
        }
    }

    @SuppressWarnings("resource")
    private void saveToFile(BookInfo info) {
        Logger.error("save cache begin ");
        if (info != null && !TextUtils.isEmpty(info.getSourceUrl())) {
            if (TextUtils.isEmpty(getCachePath(info.getSourceUrl()))) {
                Logger.error("saveToCache error");
                return;
            }
            File f = new File(getCachePath(info.getSourceUrl()));
            // An existing file is deleted before rewriting. For a new file, the parent folders are
            // created instead, so FileOutputStream can open the path.
            if (f.exists())
                f.delete();
            else
                f.getParentFile().mkdirs();
            BufferedOutputStream out = null;
            try {
                // 使用对象流将数据封装成二进制数组保存在私有文件中
                out = new BufferedOutputStream(
                        new FileOutputStream(f));
                ObjectOutputStream outs = new ObjectOutputStream(out);
                outs.writeObject(info);
                outs.flush();
                outs.close();
            } catch (Exception e) {
                Logger.error(e);
                // A failed write only marks the partial file for deletion when the VM exits, so it
                // stays readable until then.
                f.deleteOnExit();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        Logger.error("save cache end   ");
    }

    @SuppressWarnings("resource")
    private BookInfo loadFromFile(String bookIdentify) {
        BookInfo info = null;
        String path = getCachePath(bookIdentify);
        if (TextUtils.isEmpty(path))
            return info;
        File f = new File(path);
        if (f != null && f.exists()) {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(
                        new FileInputStream(f));
                ObjectInputStream ins = new ObjectInputStream(in);
                // Any failure, such as a corrupt file, a class change or a serialVersionUID
                // mismatch, leaves info null and schedules the file for deletion at exit.
                info = (BookInfo) ins.readObject();
                ins.close();
            } catch (Exception ex) {
                f.deleteOnExit();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            Logger.error("get cache !!! ");
        }

        return info;
    }

    /**
     * Cached pages of every other book are cleared in memory only, comparing entries with equals.
     * The entries themselves and their files stay.
     */
    private void clearOtherReadStates(String bookIdentify) {
        BookInfo current = cacheMap.get(bookIdentify);
        for (BookInfo bookInfo : cacheMap.values()) {
            if (bookInfo != null && !bookInfo.equals(current)
                    && bookInfo.getBookReadState() != null) {
                bookInfo.getBookReadState().setCachePageDrawHelper(null);
            }
        }
    }

    /**
     * Deletes the whole cache folder on disk. The in-memory map is left as it is.
     */
    public void clearAllCache() {
        File file = new File(
                PathUtil.resolvePath("/download/backup/cachePDH/"));
        FileUtils.deleteFile(file);
    }

    public void invalidateCurrent() {
        deleteCacheFile(currentBookId);
        // Stores null instead of removing the key. getBookInfo treats that like a missing entry,
        // but the file was just deleted, so it returns null.
        cacheMap.put(currentBookId, null);
    }

    public void deleteCacheFile(String bookIdentify) {
        String path = getCachePath(bookIdentify);
        if (TextUtils.isEmpty(path))
            return;
        File f = new File(path);
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    private String getCachePath(String bookIdentify) {
        if (TextUtils.isEmpty(bookIdentify))
            return "";
        // The file name is the MD5 of the identifier followed by "_1". An empty identifier yields
        // "", which every caller treats as having no cache file.
        String key = StringUtils.md5(bookIdentify);
        key += "_1";
        return PathUtil.resolvePath("/download/backup/cachePDH/" + key);
    }
}
