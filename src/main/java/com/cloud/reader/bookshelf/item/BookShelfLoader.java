/*
 * Builds the bookshelf items for one directory and supplies their cover bitmaps. loadDirectory
 * runs a fixed sequence: it scans the directory into book and folder lists and registers new
 * entries with BookShelf. It then merges folders ahead of books, wraps each file in a
 * BookShelfItem filled from BookShelf, the chapter-update checker and FavoriteCache, and saves the
 * index. Covers are looked up in an in-memory LruCache and then on disk through BookCoverCache,
 * and covers still missing during scrolling are built on a WorkQueue and delivered back through
 * the main handler. release empties the queue and recycles every cached bitmap.
 */
package com.cloud.reader.bookshelf.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.bookinfo.BookSummary;
import com.cloud.reader.bookshelf.BookCoverCache;
import com.cloud.reader.bookshelf.BookFileFilter;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.bookshelf.FileDisplayFilter;
import com.cloud.reader.bookshelf.WorkQueue;
import com.cloud.reader.bookshelf.format.FormatUtils;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.favorite.FavoriteCache;
import com.cloud.reader.util.FileUtils;
import com.cloud.reader.zone.ChapterUpdateChecker;
import com.toutiao.reader.R;
import com.obnoren.util.AppInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BookShelfLoader {

    /**
     * Public and assigned by subclasses; while it is null, fillZoneInfo leaves the badge, subtitle
     * and update time unset.
     */
    public ChapterUpdateChecker zoneManager;

    protected File root;
    /**
     * True before any load, so getShelfTitle returns the app name until a non-root directory is
     * loaded.
     */
    private boolean inRootDir = true;
    private ArrayList<File> allFiles = new ArrayList<File>();
    private ArrayList<File> bookFiles = new ArrayList<File>();
    private ArrayList<File> folderFiles = new ArrayList<File>();

    private WorkQueue workQueue = null;
    /**
     * LruCache's default sizeOf counts each entry as 1, so this limit bounds the number of cached
     * covers rather than their bytes.
     */
    private LruCache<String, Bitmap> coverCache = new LruCache<String, Bitmap>(
            2 * 1024 * 1024);// 2M
    /**
     * Per-path BookSummary cache, used only by fillFavoriteInfo when BookShelf holds an empty id
     * for a path.
     */
    private final HashMap<String, BookSummary> bookInfoCache = new HashMap<String, BookSummary>();
    private FileDisplayFilter filter;

    public BookShelfLoader(final ReadyListener listener) {
        initFilter();
        workQueue = new WorkQueue(1);
    }

    /**
     * Bound to the Looper of the constructing thread; LoadTask instances are posted here so that
     * cover callbacks run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Returns false without touching any state for a null, missing or plain-file root. The steps
     * must run in this order: mergeFiles reads the lists that scanDirectory fills, buildItems
     * reads allFiles, and saveIndex writes the rebuilt items under root.
     */
    public boolean loadDirectory(File root) {
        if (root == null || !root.exists() || root.isFile()) {
            return false;
        }
        workQueue.clear();
        workQueue.shutdown();
        this.root = root;
        this.scanDirectory();
        this.mergeFiles();
        this.buildItems();
        this.saveIndex();
        return true;
    }

    /**
     * Nulls both workQueue and coverCache, so loadCover with a callback must not run after
     * release, because it reads coverCache directly.
     */
    public void release() {
        if (workQueue != null) {
            workQueue.clear();
            workQueue.shutdown();
        }
        workQueue = null;
        {
            // Keys are copied from a snapshot before any bitmap is recycled, and bitmaps that are
            // already recycled are skipped.
            ArrayList<String> data = new ArrayList<String>();
            if (coverCache != null) {
                Set<String> keys = coverCache.snapshot().keySet();
                for (String key : keys) {
                    data.add(key);
                }
            }

            for (int i = 0; i < data.size(); i++) {
                Bitmap bitmap = coverCache.get(data.get(i));
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        coverCache = null;

    }

    public void saveIndex() {
        // Needs root to be set, so it is only valid after loadDirectory has succeeded.
        BookFileUtils.saveItems(root.getAbsolutePath(), items);
    }

    /**
     * Shared with subclasses; it is rebuilt by buildItems on each load and sorted in place by the
     * controller.
     */
    protected ArrayList<BookShelfItem> items = new ArrayList<BookShelfItem>();

    public ArrayList<BookShelfItem> getItems() {
        return items;
    }

    /**
     * Posted to the main handler after a background cover build. It calls loadCover with
     * isFromScroll false, so a cover that is still missing is reported as null instead of queuing
     * another build.
     */
    class LoadTask<T> implements Runnable {

        T data;
        BookShelfItem bookItem;
        BitmapCallback<T> callback;

        public LoadTask(T data, BookShelfItem item,
                BitmapCallback<T> back) {
            this.data = data;
            bookItem = item;
            callback = back;
        }

        @Override
        public void run() {
            try {
                loadCover(bookItem, data, false, callback);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public static interface BitmapCallback<T> {
        void onBitmapLoaded(BookShelfItem item, T params, Bitmap bitmap);
    }

    public static interface ReadyListener {
        void onReady();
    }

    /**
     * 获取Item的封面。首先看缓存有没，然后查看文件是否得到。
     * 
     * @param <T>
     * @param item
     *            ,为空时直接返回
     * @param isFromScroll
     *            为true时，封面为空会触发后台解析文件，生成封面。
     * @param callback
     *            ,回调
     */
    public <T> void loadCover(BookShelfItem item, T params,
            boolean isFromScroll, BitmapCallback<T> callback) {
        if (item == null)
            return;
        // Items with a file are keyed by its path. Items without one are keyed by bookId
        // followed by extraText, with null parts skipped.
        StringBuffer key = new StringBuffer("");
        if (item.getFile() != null) {
            key.append(item.getFile().getPath());
        } else {
            if (item.getBookId() != null) {
                key.append(item.getBookId());
            }
            if (item.getExtraText() != null) {
                key.append(item.getExtraText());
            }
        }
        // For a file at /sdcard/books/a.txt the key is that path, so the same file always hits the
        // same cache entry.
        final String keyStr = key.toString();
        // A cache hit is delivered only when a callback exists, and with no callback or null
        // params nothing is loaded. On a miss the callback first receives the disk cover or null.
        // A null result while scrolling then queues a background build if BookCoverCache has no
        // cover for the path.
        if (callback != null && coverCache.get(keyStr) != null) {
            callback.onBitmapLoaded(item, params, coverCache.get(keyStr));
        } else if (callback == null || params == null) {
            return;
        } else {
            // Folders and files use different BookCoverCache checks: hasCachedCover for folders
            // and hasCoverCache for files.
            if (item.getFile().isDirectory()) {
                Bitmap bitmap = loadFolderCover(item);
                if (bitmap != null && !bitmap.isRecycled()) {
                    coverCache.put(keyStr, bitmap);
                    callback.onBitmapLoaded(item, params, bitmap);
                } else {
                    callback.onBitmapLoaded(item, params, null);
                    if (isFromScroll
                            && !BookCoverCache.getInstance()
                                    .hasCachedCover(
                                            item.getFile().getAbsolutePath())) {

                        loadCoverAsync(item, params, callback);
                    }
                }
            } else {

                Bitmap bitmap = loadFileCover(item);
                if (bitmap != null && !bitmap.isRecycled()) {
                    coverCache.put(keyStr, bitmap);
                    callback.onBitmapLoaded(item, params, bitmap);
                } else {
                    callback.onBitmapLoaded(item, params, null);
                    if (isFromScroll
                            && !BookCoverCache.getInstance().hasCoverCache(
                                    item.getFile().getAbsolutePath())) {

                        loadCoverAsync(item, params, callback);
                    }
                }
            }
        }
    }

    /**
     * 加载文件的封面
     */
    public Bitmap loadFileCover(BookShelfItem item) {
        Bitmap photo = null;
        String path = BookFileUtils.getBookCoverPath(item.getFile()
                .getAbsolutePath());
        // The bitmap is only requested when BookFileUtils names a cover file that exists on disk;
        // a recycled bitmap is treated as absent.
        boolean needLoad = path != null && new File(path).exists();

        if (needLoad) {
            photo = BookCoverCache.getInstance().getCoverBitmap(
                    item.getFile().getAbsolutePath(), null, false);
        }

        if ((photo != null && !photo.isRecycled())) {
            return photo;
        } else
            return null;
    }

    /**
     * 加载文件夹的封面
     */
    public Bitmap loadFolderCover(BookShelfItem item) {
        Bitmap photo = null;
        // Works like loadFileCover, but the path comes from getCoverCachePath and the bitmap from
        // BookCoverCache.getCover.
        String path = BookFileUtils.getCoverCachePath(item.getFile());
        boolean needLoad = path != null && new File(path).exists();

        if (needLoad) {
            photo = BookCoverCache.getInstance().getCover(
                    item.getFile().getAbsolutePath(), false);
        }

        if (photo != null && !photo.isRecycled()) {
            return photo;
        } else
            return null;
    }

    public void openBook(BookShelfItem item) {
        // Only shows a toast; BookShelfController overrides this to open the file.
        ToastUtil.showShort("Open Book process!");
    }

    private <T> void loadCoverAsync(final BookShelfItem item, final T data,
            final BitmapCallback<T> callback) {
        // Does nothing once release has nulled workQueue. The queued task builds the folder or
        // file cover only if BookCoverCache lacks one. It then posts a LoadTask so the cache
        // lookup and the callback happen on the handler's thread. Any Throwable, including an
        // interrupted 10 ms sleep, is logged.
        if (workQueue != null) {
            final File itemFile = item.getFile();
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    try {
                        if (itemFile != null) {
                            if (itemFile.isDirectory()) {
                                if (!BookCoverCache
                                        .getInstance()
                                        .hasCachedCover(itemFile.getAbsolutePath())) {
                                    BookCoverCache.getInstance().prepareCover(
                                            itemFile.getAbsolutePath());
                                }

                            } else {
                                if (!BookCoverCache.getInstance()
                                        .hasCoverCache(itemFile.getAbsolutePath())) {
                                    BookCoverCache
                                            .getInstance()
                                            .createCoverCache(
                                                    itemFile.getAbsolutePath(),
                                                    item != null ? item
                                                            .getBookName()
                                                            : null);
                                }
                            }

                            // 开启主线程加载封面
                            handler.post(new LoadTask<T>(data, item, callback));
                            Thread.sleep(10);
                        }
                    } catch (Throwable exception) {
                        Logger.error(exception);
                    }
                }
            };
            workQueue.submit(task);
        }

    }

    /**
     * 扫描当前文件夹，同时也会初始化文件的状态。 不recursion,并且会过滤，滤掉那些程序运行必要的文件夹。
     */
    private void scanDirectory() {
        // The root check ignores case and matches PathUtil's current root. The listing does
        // not recurse, and a null listing leaves both lists empty.
        File cur = root;
        inRootDir = root.getAbsolutePath().equalsIgnoreCase(
                PathUtil.getRootDir());
        bookFiles.clear();
        folderFiles.clear();
        // In the root, only entries the display filter marks NeedDisplay are kept, and
        // FavoriteCache's orphan files are then appended to the books.
        if (inRootDir) {
            File[] list = cur.listFiles();
            if (list != null && list.length > 0) {
                FileDisplayFilter.DisplayType type = FileDisplayFilter.DisplayType.NoNeed;
                for (int i = 0; i < list.length; i++) {
                    type = filter.getDisplayType(list[i]);
                    if (type == FileDisplayFilter.DisplayType.NeedDisplay) {
                        if (list[i].isFile()) {
                            bookFiles.add(list[i]);
                        } else {
                            folderFiles.add(list[i]);
                        }
                    }
                }
            }
            addFavorites(bookFiles);
        } else {
            // Outside the root, every entry returned by the BookFileFilter listing is kept and
            // split into files and folders.
            File[] list = FileUtils
                    .listFilesFiltered(cur, new BookFileFilter(
                            ApplicationInit.appContext), false, true);
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isFile()) {
                        bookFiles.add(list[i]);
                    } else {
                        folderFiles.add(list[i]);
                    }
                }
            }
        }
        // The result of queueFile for the directory becomes the override flag for registerFiles;
        // resetFileState then runs on the directory.
        registerFiles(bookFiles, folderFiles,
                BookShelf.queueFile(cur.getAbsolutePath(), false));
        BookShelf.resetFileState(cur);
    }

    private void addFavorites(ArrayList<File> files) {
        // Loads FavoriteCache on first use before its orphan files are read.
        if (files == null)
            return;
        FavoriteCache favoriteCache = FavoriteCache.getInstance();
        if (!favoriteCache.isLoaded()) {
            favoriteCache.load();
        }
        files.addAll(favoriteCache.getOrphanFiles());
        return;
    }

    /**
     * 合并书本和文件夹文件列表
     */
    private void mergeFiles() {
        // Folders come first and books after them, which fixes the order buildItems and saveIndex
        // see until sortItems runs.
        if (allFiles != null) {
            allFiles.clear();
        }
        allFiles.addAll(folderFiles);
        allFiles.addAll(bookFiles);
    }

    /**
     * 注册书本到书架。
     */
    private void registerFiles(List<File> books, List<File> folders,
            boolean override) {
        // Without override, only paths BookShelf does not yet contain are registered, books first
        // and then folders. With override, only the books are taken and every one is recreated as
        // NEW, while folders are ignored. All new entries share one timestamp, are saved in a
        // single saveAll call and then have their states set one by one.
        books = books != null ? books : Collections.<File> emptyList();
        folders = folders != null ? folders : Collections.<File> emptyList();
        List<File> files = new ArrayList<File>();
        int booksL = books.size();
        if (!override) {
            for (int i = 0; i < booksL; i++) {
                if (!BookShelf.containsItem(books.get(i).getAbsolutePath())) {
                    files.add(books.get(i));
                }
            }
            int folderL = folders.size();
            for (int i = 0; i < folderL; i++) {
                if (!BookShelf.containsItem(folders.get(i).getAbsolutePath())) {
                    files.add(folders.get(i));
                }
            }
        } else {
            files = books;
        }

        booksL = files.size();
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList<BookShelf.BookItem> saveItems = new ArrayList<BookShelf.BookItem>();
        for (int i = 0; i < booksL; i++) {
            final String absolutePath = files.get(i).getAbsolutePath();
            if (override || !BookShelf.containsItem(absolutePath)) {
                BookShelf.BookItem bookItem = BookShelf.createItem(
                        absolutePath, currentTimeMillis, BookShelf.ItemState.NEW);
                saveItems.add(bookItem);
            }
        }
        BookShelf.saveAll(saveItems);
        for (BookShelf.BookItem item : saveItems) {
            BookShelf.setState(item.path, item.state);
        }
    }

    /**
     * 将文件封装成shelfItems.并填充信息
     */
    private void buildItems() {
        // Discards the previous items, so any earlier sort order is lost.
        items.clear();
        for (File file : allFiles) {
            BookShelfItem item = new BookShelfItem(file);
            fillItemInfo(item);
            items.add(item);
        }
    }

    /**
     * bookId comes from BookShelf.getBookId and authorName from BookShelf.getAuthor. Status is 1 when
     * queueFile reports true, and fillZoneInfo sets the new-chapter badge.
     */
    private void fillItemInfo(BookShelfItem item) {
        String filePath = item.getFile().getAbsolutePath();
        item.setBookId(BookShelf.getBookId(filePath));
        item.setAuthorName(BookShelf.getAuthor(filePath));
        boolean isNew = BookShelf
                .queueFile(filePath, item.getFile().isDirectory());
        // isNew on the item is therefore true exactly when queueFile returned false.
        item.setStatus(isNew ? 1 : 0);
        fillZoneInfo(item);
        fillFavoriteInfo(item);
    }

    /**
     * Lookups are keyed by bookId. The long literal makes the product long, converting seconds
     * to milliseconds: 1200 becomes 1,200,000.
     */
    protected void fillZoneInfo(BookShelfItem item) {
        // Also called from the controller's handler after the checker's cache reloads, which
        // overwrites these three fields.
        if (zoneManager != null) {
            item.setBadgeCount(zoneManager.getChapterIndex(item.getBookId()));
            item.setSubtitle(zoneManager.getLastChapter(item.getBookId()));
            item.setUpdateTime(FormatUtils.formatTimestamp(zoneManager
                    .getUpdateTime(item.getBookId()) * 1000l));
        }
    }

    private void fillFavoriteInfo(BookShelfItem item) {
        FavoriteCache favoriteCache = FavoriteCache.getInstance();
        if (!favoriteCache.isLoaded()) {
            favoriteCache.load();
        }
        String path = item.getFile().getPath();
        String chapterName = null;
        // With a BookShelf id for the path, the chapter name comes from FavoriteCache.getFilePath
        // keyed by that id. An empty id falls back to the BookSummary read from the book file,
        // cached per path. Without an id, the display path of the encoded file path is used. The
        // result, possibly null, becomes the item's history chapter name.
        if (BookShelf.hasBookId(path)) {
            String bookid = BookShelf.getBookId(path);
            if (TextUtils.isEmpty(bookid)) {
                Logger.error("BookShelfItemHelper.getBookIDbyFilePath error !!! ");
                // A null summary is stored too, but get returns null for it, so such a path is
                // read again on every call.
                BookSummary summary = bookInfoCache.get(path);
                if (summary == null) {
                    summary = BookArchive.readBookInfo(path);
                    bookInfoCache.put(path, summary);
                }
                if (summary != null) {
                    bookid = summary.getBookId();
                }
            }
            if (!TextUtils.isEmpty(bookid)) {
                chapterName = FavoriteCache.getInstance().getFilePath(bookid);
            }
        } else {
            chapterName = FavoriteCache.getInstance().getDisplayPath(PathUtil.encode(path));
        }

        item.setHistoryChapterName(chapterName);

    }

    /**
     * Reads root, so outside the root directory it needs loadDirectory to have run first.
     */
    public String getShelfTitle(Context context) {
        if (inRootDir) {
            return AppInfoUtils.getAppName(context);
        } else {
            String name = root.getName();
            return name;
        }
    }

    public File getRootDir() {
        return root;
    }

    public boolean isRootDir() {
        return inRootDir;
    }

    private void initFilter() {
        // Built once from three string-array resources of the application context; scanDirectory
        // uses it to filter the root listing.
        if (filter == null) {
            String[] bookshelfFilter = ApplicationInit.appContext
                    .getResources().getStringArray(R.array.bookShelfFilter);
            String[] bookShelfIncludeFolder = ApplicationInit.appContext
                    .getResources().getStringArray(
                            R.array.bookShelfIncludeFolder);
            String[] listFile = ApplicationInit.appContext.getResources()
                    .getStringArray(R.array.list_file);
            filter = new FileDisplayFilter(bookshelfFilter,
                    bookShelfIncludeFolder, listFile);
        }
    }
}
