/*
 * Keeps a per-path cache of book state, timestamp, title and author in static maps, backed by a
 * SQLite table named book_shelf_items that is keyed by absolute path. Reads check memory first,
 * then fall back to a database query that refills the cache, and writes update both. Scanning
 * first reloads the cache from the table. It then walks the storage roots through a file filter
 * built from resource arrays, inserts every collected path in one transaction, and hands title and
 * author lookups for archive files to a TaskRunner. An item-init flag kept in shared preferences
 * records that a scan has run and decides whether the default sort applies.
 */
package com.cloud.reader.bookshelf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.bookinfo.BookSummary;
import com.cloud.reader.util.builtin.BuiltinBookStore;
import com.cloud.reader.util.builtin.FileUtil.TaskRunner;
import com.toutiao.reader.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * 书架缓存
 *
 */
public class BookShelf {
    // 存储
    private static final Hashtable<String, Long> lastModified = new Hashtable<String, Long>();

    /**
     * Current ItemState per path. reload, setState and scanFile fill it, and containsItem,
     * queueFile and the reset methods use it to decide whether anything changed.
     */
    private static final Hashtable<String, ItemState> states = new Hashtable<String, ItemState>();

    /**
     * Created on first use inside saveToDisk, under a lock on BookShelfDatabase.class.
     */
    private static BookShelfDatabase shelfUpdater;
    /**
     * The single helper for the table. Besides its own synchronized methods, it is also the lock
     * that saveAll, saveBatch, setFileInfo and the queueFile worker hold for multi-step writes.
     */
    private static final DbHelper dbHelper = new DbHelper();

    /**
     * Path to the value read from BookSummary.getBookId or from the title column. hasBookId treats
     * a stored "0" as no value.
     */
    private static final HashMap<String, String> titles = new HashMap<String, String>();

    /**
     * Path to author, filled at the same points as titles.
     */
    private static final HashMap<String, String> authors = new HashMap<String, String>();

    /**
     * Volatile so the double-checked lazy creation in getFileFilter publishes a fully built filter
     * to other threads.
     */
    private static volatile FileFilter fileFilter;

    /**
     * -1 means the flag has not been read from preferences yet. Once read it holds the stored
     * value, which defaults to 0, and a scan sets it to 1.
     */
    private static int itemInit = -1;

    public static int getItemInit() {
        // Reads preferences only once; later calls return the cached value.
        if (BookShelf.itemInit == -1) {
            SharedPreferences pref = ApplicationInit.appContext.getSharedPreferences("SYSTEM_SETTING", Context.MODE_PRIVATE);
            BookShelf.itemInit = pref.getInt("bookshelf_item_init", 0); // 默认为未初始化
        }
        return BookShelf.itemInit;
    }

    public static void setItemInit(int action) {
        // The memory value is updated before the preference is written with commit, which blocks
        // until the write finishes.
        BookShelf.itemInit = action;
        SharedPreferences pref = ApplicationInit.appContext.getSharedPreferences("SYSTEM_SETTING", Context.MODE_PRIVATE);
        pref.edit().putInt("bookshelf_item_init", action).commit();
    }

    public static synchronized void reload() {
        // Only states and lastModified are cleared here; titles and authors keep old entries and
        // are overwritten only for rows that have a non-empty title.
        states.clear();
        lastModified.clear();

        ArrayList<BookItem> items = dbHelper.queryAllItems();
        if (items != null && !items.isEmpty()) {
            for (BookItem item : items) {
                setState(item.path, item.state);
                lastModified.put(item.path, item.time);

                // Rows with an empty title leave the title and author caches unchanged, so an
                // older cached value for that path survives the reload.
                if (item != null && !TextUtils.isEmpty(item.title)) {
                    titles.put(item.path, item.title);
                    authors.put(item.path, item.author);
                }
            }
        }
    }

    public static boolean hasBookId(String path) {
        // Uses only the in-memory cache with no database lookup, so it returns false until
        // something has loaded the title for this path.
        boolean hasTitle = titles.containsKey(path)
                && !TextUtils.equals(titles.get(path), "0");

        // The extension test compares against the lowercased path, so "Book.CRO" and "book.cro"
        // both match if that is the archive extension.
        if (hasTitle && path.toLowerCase().endsWith(BookArchive.getArchiveExtension())) {
            return true;
        }

        return false;
    }

    public static String getBookId(String path) {
        // Only archive files have an id; every other path returns null without touching the cache
        // or the database.
        if(BookArchive.isCroFile(path)){
            if (!titles.containsKey(path)) {
                // queryItem itself puts title and author into the caches when the row has a
                // non-empty title. If no row exists, addFile reads the archive and inserts one,
                // and createItem fills the caches along the way.
                BookItem item = dbHelper.queryItem(path);
                if (item == null) {
                    addFile(path);
                }
            }

            // Still null when the row exists but has no title, or when the archive could not be
            // read.
            return titles.get(path);
        }
        else{
            return null;
        }
    }

    public static String getAuthor(String path) {
        // Same lookup chain as getBookId, but keyed on the authors cache. A cached title with no
        // author entry therefore still triggers the database lookup.
        if(BookArchive.isCroFile(path)){
            if (!authors.containsKey(path)) {
                BookItem item = dbHelper.queryItem(path);
                if (item == null) {
                    addFile(path);
                }
            }
            return authors.get(path);
        }
        else{
            return null;
        }
    }

    public static BookItem addFile(String filePath) {
        // New items take the current time and the NEW state through insertItem.
        long time = System.currentTimeMillis();
        return insertItem(filePath, time);
    }

    public static BookItem insertItem(String filePath, long time) {
        Logger.error("insert begin " + System.currentTimeMillis());

        // createItem reads title and author from the archive and also caches them, before the row
        // is written.
        BookItem item = createItem(filePath, time, ItemState.NEW);
        // saveItem runs refreshItem first, which can turn NEW into NONE for built-in books in the
        // root folder. The memory state set just below reads item.state after that change, so
        // memory and row agree.
        dbHelper.saveItem(item);

        Logger.error("insert end  " + System.currentTimeMillis());

        setState(filePath, item.state);
        lastModified.put(filePath, item.time);
        return item;
    }

    public static boolean containsItem(String path) {
        // A memory hit skips the database.
        boolean result = states.containsKey(path);

        if ( !result) {
            // On a database hit only the state is cached; lastModified is left for getTime to
            // fill.
            BookItem item = dbHelper.queryItem(path);
            if (item != null) {
                states.put(path, item.state);
                result = true;
            }
        }
        return result;
    }

    // 初始化标记既不是1也不是2时为默认排序
    public static boolean isSortDefault() {
        // getItemInit may read preferences on its first call, so this can touch storage once.
        return !(getItemInit() == 1) && !(getItemInit() == 2);
    }

    /**
     * 扫描单个文件
     *
     * @param path     文件
     * @param async 是否异步
     * @return
     */
    public static boolean queueFile(final String path, boolean async) {
        // 文件为空
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // 不存在
        final File file = new File(path);
        // A path that no longer exists on disk returns false even if it is still in the cache.
        if (!file.exists()) {
            return false;
        }

        // 已存在
        if (states.containsKey(path)) {
            // Return value means "new to the shelf": a tracked path returns true only while its
            // state is NEW. For example, a path reset to NONE returns false here.
            return states.get(path) == ItemState.NEW;
        }

        // In synchronous mode an unknown path is not recorded at all and the call reports false.
        if ( !async) {
            return false;
        }

        // 不曾存在 异步添加
        final long time = System.currentTimeMillis();
        // The row is written on a background thread. Memory is marked NEW right away, whatever
        // state the filter result puts in the row.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Holding dbHelper keeps this write from interleaving with the transactions in
                // saveAll and saveBatch.
                synchronized (dbHelper) {
                    dbHelper.saveItem(createItem(path, time,
                            getFileFilter().accept(file) ? ItemState.NEW
                                    : ItemState.NONE));
                }
            }
        });
        t.start();

        setState(path, ItemState.NEW);
        lastModified.put(path, time);

        return true;
    }

    public static long getFileTime(HashMap<String, Long> map, File file) {
        // The map argument is not read; the time comes from getTime.
        long time = getTime(file.getAbsolutePath());
        // 0 is getTime's "unknown" value, so the file is inserted and then read back. The second
        // getTime finds the insert time that insertItem put into lastModified.
        if (time == 0) {
            String filepath = file.getAbsolutePath();
            addFile(filepath);
            time = getTime(filepath);
        }

        return time;
    }

    public static long getTime(String filePath) {
        // Lookup order is memory, then the database. A database hit is cached so later calls avoid
        // the query.
        if (!TextUtils.isEmpty(filePath)) {
            // memory
            Long time = lastModified.get(filePath);
            if (time != null) {
                return time.longValue();
            }

            BookItem item = dbHelper.queryItem(filePath);
            if (item != null) {
                time = item.time;
                lastModified.put(filePath, time);

                return time.longValue();
            }
        }

        // 0 covers both an empty path and a path with no row.
        return 0;
    }

    private static void saveToDisk(String path) {
        // Creation is guarded by the class lock so concurrent callers build only one instance.
        synchronized (BookShelfDatabase.class) {
            if (shelfUpdater == null) {
                shelfUpdater = new BookShelfDatabase(
                        ApplicationInit.appContext);
            }
        }
        if (shelfUpdater != null) {
            // Each state or info change ends by registering the path here.
            shelfUpdater.registerFile(path);
        }
    }

    public static void setFileInfo(File f, String title, String author,
                                   boolean hasState, boolean async) {
        // The whole update runs under the dbHelper lock, including the synchronous saveToDisk. The
        // async branch only starts its thread while the lock is held.
        synchronized (dbHelper) {
            if (f != null) {
                final String path = f.getAbsolutePath();
                // The database state is changed only when hasState is true, but the memory state
                // becomes NONE either way.
                if (hasState) {
                    dbHelper.updateState(path, ItemState.NONE);
                }
                setState(path, ItemState.NONE);

                // Title and author are stored in memory only here; this method writes no title or
                // author to the table.
                titles.put(path, title);
                authors.put(path, author);

                if (async) {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            saveToDisk(path);
                        }
                    });
                    t.start();
                } else {
                    saveToDisk(path);
                }
            }
        }
    }

    // 批量更新或插入
    public static void saveAll(ArrayList<BookItem> items) {
        synchronized (dbHelper) {
            // Null or empty input returns before the database is opened.
            if (items == null || items.isEmpty()) {
                return;
            }

            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                // All upserts share one transaction. An exception skips setTransactionSuccessful,
                // so endTransaction rolls back every row of this batch.
                database.beginTransaction();

                for (BookItem item : items) {
                    // upsertItem updates only title and author on existing rows; time and state
                    // are written only for rows it newly inserts.
                    dbHelper.upsertItem(database, item);
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                if (database != null) {
                    database.endTransaction();
                    dbHelper.closeDatabase(database);
                }
            }
        }
    }

    // 重置单个文件状态
    public static void resetFileState(File file) {
        if (file != null) {
            String path = file.getAbsolutePath();
            // An untracked path gives null, which is not NONE, so it is also written. updateState
            // then inserts a row with the current time.
            if (states.get(path) != ItemState.NONE) {
                dbHelper.updateState(file.getAbsolutePath(), ItemState.NONE);

                setState(path, ItemState.NONE);
                saveToDisk(path);
            }
        }
    }

    // 重置单个文件状态
    public static void resetState(String path) {
        // 状态改变才设置
        if (!TextUtils.isEmpty(path) && states.get(path) != ItemState.NONE) {
            // Same rule as resetFileState: a path that is not in memory counts as changed, and the
            // row is created if missing.
            dbHelper.updateState(path, ItemState.NONE);

            setState(path, ItemState.NONE);
            saveToDisk(path);
        }
    }

    public static void addBookItem(String path, String name) {
        // A shortcut for addBookWithState with the NONE state.
        addBookWithState(path, name, ItemState.NONE);
    }

    public static void setState(String path, ItemState state) {
        // Empty paths and null states are ignored rather than stored.
        if (!TextUtils.isEmpty(path) && state != null) {
            states.put(path, state);

            // Archive files are also mirrored into bookStates, so the two maps stay in step for
            // those paths.
            if (BookArchive.isCroFile(path)) {
                bookStates.put(path, state);
            }
        }
    }

    public static void addBookWithState(String path, String name,
                                        ItemState state) {
        // The name is matched against the title column, not the path. Every row with that title
        // gets the new state, and a row with this path, current time and title = name is inserted
        // only when none matched.
        if (!TextUtils.isEmpty(name)) {
            dbHelper.updateStateByParent(path, name, state);

            // Re-reads the matched rows so the time and state caches match what was just written.
            ArrayList<BookItem> items = dbHelper.queryItemsByParent(name);
            if (items != null && !items.isEmpty()) {
                for (BookItem item : items) {
                    if (item != null) {
                        lastModified.put(item.path, item.time);
                        states.put(item.path, item.state);

                        boolean title = item.title.equalsIgnoreCase(name);
                        // Only rows whose title equals the name ignoring case and that are archive
                        // files reach bookStates.
                        if (title && BookArchive.isCroFile(item.path)) {
                            bookStates.put(item.path, item.state);
                        }
                    }
                }
            }
            // Registration uses the path argument, not the paths of the matched rows.
            saveToDisk(path);
        }
    }

    public static void removeItem(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Clears every cache map for the path before deleting its row, so later lookups fall
            // through to a database that no longer has it.
            states.remove(path);
            bookStates.remove(path);
            lastModified.remove(path);

            titles.remove(path);
            authors.remove(path);

            dbHelper.deleteItem(path);
        }
    }

    /**
     * 获取书架默认的文件过滤器
     *
     * @return
     */
    public static FileFilter getFileFilter() {
        // Double-checked locking on the volatile field. Resources are read once, and later calls
        // return the same filter.
        if (fileFilter == null) {
            synchronized (BookShelf.class) {
                if (fileFilter == null) {
                    Resources resource = ApplicationInit.appContext
                            .getResources();
                    final String[] filterTextArray = resource
                            .getStringArray(R.array.bookShelfFilter);
                    final String[] includeFolderArray = resource
                            .getStringArray(R.array.bookShelfIncludeFolder);
                    final String[] listFileArray = resource
                            .getStringArray(R.array.list_file);
                    final FileDisplayFilter displayFilter = new FileDisplayFilter(
                            filterTextArray, includeFolderArray, listFileArray);

                    // Only files the display filter classifies as NeedDisplay pass. Other display
                    // types are excluded from scans and from the NEW state chosen in queueFile.
                    fileFilter = new FileFilter() {
                        public boolean accept(File pathname) {
                            FileDisplayFilter.DisplayType type = displayFilter
                                    .getDisplayType(pathname);
                            return FileDisplayFilter.DisplayType.NeedDisplay == type;
                        }
                    };
                }
            }
        }

        return fileFilter;
    }

    /**
     * 开始扫描
     *
     * @param scanScope 0 不扫描；1 时同时收录文件，否则只收录文件夹
     */
    public static void scanBookShelf(int scanScope) {
        // Returns before reload, so a 0 scope leaves the cache untouched.
        if (scanScope == 0) { // 0 表示不扫描
            return;
        }

        // Reloading first means scanFile's setState calls overwrite the freshly loaded database
        // state rather than a stale one.
        BookShelf.reload(); // 从数据库重新加载缓存
        String lastRoot = PathUtil.getRootDir();
        if (TextUtils.isEmpty(lastRoot)) {
            return;
        }

        // When the current root is the primary root, both roots are scanned in turn. Otherwise
        // only the secondary root is scanned.
        if (lastRoot.equals(PathUtil.getPrimaryRoot())) { // 1、扫描主目录
            File file = new File(PathUtil.getPrimaryRoot());
            if (file != null && file.exists()) {
                scanFiles(file.listFiles(getFileFilter()), scanScope);
                // The flag is set only when the first root exists; the secondary scan never sets
                // it.
                setItemInit(1); // 设置为已初始化
            }
            // 2、再扫描次目录
            file = new File(PathUtil.getSecondaryRoot());
            if (file.exists()) {
                scanFiles(file.listFiles(getFileFilter()), scanScope);
            }
        } else {
            File file = new File(PathUtil.getSecondaryRoot());
            if (file != null && file.exists()) {
                scanFiles(file.listFiles(getFileFilter()), scanScope);
                setItemInit(1); // 设置为已初始化
            }
        }
    }

    /**
     * 批量扫描文件
     *
     * @param files
     */
    public static void scanFiles(File[] files, int scanScope) {
        // A null or empty listing does nothing, and batchRunner keeps the runner from the previous
        // scan.
        if (files != null && files.length > 0) {
            // 创建批量执行器
            batchRunner = new TaskRunner(500L);

            // Every path found in this scan gets the same timestamp.
            final long time = System.currentTimeMillis();
            final HashSet<String> paths = new HashSet<String>();
            for (File file : files) {
                scanFile(file, paths, scanScope, time);
            }
            // 存储分析后的扫描数据
            saveBatch(paths, time, batchRunner);
            // 完成扫描，结束
            batchRunner.start();
        }
    }

    // 存储分析后的扫描数据
    private synchronized static void saveBatch(HashSet<String> paths,
                                               final long time, TaskRunner runner) {
        // A scan that collected nothing returns without opening the database.
        if (paths == null || paths.isEmpty()) {
            return;
        }

        // Holds both the class lock, through the synchronized modifier, and the dbHelper lock, so
        // scans and other batch writes run one at a time.
        synchronized (dbHelper) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                database.beginTransaction();

                for (String path : paths) {
                    final BookItem item = new BookItem(path);
                    item.time = time;
                    // Scanned paths are always stored as NONE, so scanning never marks anything as
                    // new.
                    item.state = ItemState.NONE;

                    // The row is inserted below with no title. For archive files the queued task
                    // fills title and author later through updateTitles, on the same item object.
                    if (BookArchive.isCroFile(item.path)) {
                        Runnable r = new Runnable() {
                            public void run() {
                                item.title = titles.get(item.path);
                                item.author = authors.get(item.path);

                                // Cached values are used only when both title and author are
                                // non-empty. Otherwise the archive is read, and the result is
                                // cached as well as written.
                                if (!TextUtils.isEmpty(item.title)
                                        && !TextUtils.isEmpty(item.author)) {
                                    dbHelper.updateTitles(item.path, item.title,
                                            item.author);
                                } else {
                                    BookSummary summary = BookArchive
                                            .readBookInfo(item.path);
                                    if (summary != null) {
                                        item.title = summary.getBookId();
                                        item.author = summary.getAuthor();

                                        titles.put(item.path, item.title);
                                        authors.put(item.path, item.author);

                                        dbHelper.updateTitles(item.path, item.title,
                                                item.author);
                                    }
                                }
                            }
                        };
                        // 标题和作者交由批量执行器补全
                        TaskRunner.execute(runner, r);

                    }
                    // insertItem does not look for an existing row, so a path already in the table
                    // gets another row on each scan.
                    dbHelper.insertItem(database, item);
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                if (database != null) {
                    database.endTransaction();
                }
                // Called outside the null check because closeDatabase ignores a null database.
                dbHelper.closeDatabase(database);
            }
        }
    }

    private static void scanFile(File file, HashSet<String> paths, int scanScope, long time) {
        // Missing files and null entries in a listing are skipped.
        if (file == null || !file.exists()) {
            return;
        }

        // Directories are always recorded, but files only when the scope is 1. For example, with
        // scope 2, a folder /a holding b.txt records /a only.
        boolean add = (file.isDirectory() || (file.isFile() && scanScope == 1));
        String path = file.getAbsolutePath();

        // Memory is updated as paths are found; the table is written later in one batch by
        // saveBatch.
        if (add) {
            paths.add(path);
            setState(path, ItemState.NONE);
            lastModified.put(path, time);
        }

        if (file.isDirectory()) {
            // Recursion applies the same filter at every level, and the caller filters the top
            // level.
            File[] files = file.listFiles(getFileFilter());
            if (files != null) {
                for (File f : files) {
                    scanFile(f, paths, scanScope, time);
                }
            }
        }
    }

    public static BookItem createItem(String path, long time, ItemState state) {
        BookItem item = new BookItem(path);
        item.time = time;
        item.state = state;

        // 从书籍文件读取标题和作者
        loadBookInfo(item);

        return item;
    }

    private static boolean loadBookInfo(BookItem item) {
        // Returns true only when a summary was read. In that case the item, titles and authors are
        // all updated together.
        boolean result = false;
        if (item != null && BookArchive.isCroFile(item.path)) {
            BookSummary summary = BookArchive.readBookInfo(item.path);
            if (summary != null) {
                item.title = summary.getBookId();
                titles.put(item.path, item.title);
                item.author = summary.getAuthor();
                authors.put(item.path, item.author);

                result = true;
            }
        }
        return result;
    }

    // 根目录下的内置书籍不标记为新书
    public static void refreshItem(BookItem item) {
        // saveItem and upsertItem call this before writing, so a built-in book in the root folder
        // is stored as NONE even when it arrives as NEW.
        if (item != null && !TextUtils.isEmpty(item.path)) {
            boolean isInRootFolder = BookShelf.isInRootFolder(new File(
                    item.path));
            if (isInRootFolder) {
                item.state = ItemState.NONE;
            }
        }
    }

    /**
     * 用于判断是否是根目录下的文件
     *
     * @param f
     * @return
     */
    public static boolean isInRootFolder(File f) {
        // The parent folder is compared with the root folder ignoring case in the default locale.
        // Only then is the built-in name list loaded, and the file name must be one of its keys.
        if (f != null
                && f.getParentFile()
                .getAbsolutePath()
                .toLowerCase(Locale.getDefault())
                .equals(PathUtil.getRootDir()
                        .toLowerCase(Locale.getDefault()))) {
            Map<String, Integer> orderMap = BuiltinBookStore
                    .loadBookNames(ApplicationInit.appContext);
            if (orderMap != null && !orderMap.isEmpty()) {
                return orderMap.containsKey(f.getName());
            }
        }

        // false for files outside the root folder and when the built-in list is empty or null.
        return false;
    }

    /**
     * 获得根目录下面附加文件的排序号
     *
     * @param f
     * @return
     */
    public static int getFileOrder(File f) {
        // Unlike isInRootFolder, this does not check the file's folder; only the file name is
        // matched.
        Map<String, Integer> orderMap = BuiltinBookStore
                .loadBookNames(ApplicationInit.appContext);
        if (orderMap != null && !orderMap.isEmpty()) {
            if (orderMap.containsKey(f.getName())) {
                return orderMap.get(f.getName()).intValue();
            }
        }

        // -1 means the name is not in the built-in list or the list is empty.
        return -1;
    }

    // table "book_shelf_items"
    public static class DbHelper extends SQLiteOpenHelper {
        private static final String STATE = "state";
        private static final String TIME = "time";
        private static final String PATH = "path";
        private static final String ID = "_id";
        private static final String AUTHOR = "author";
        private static final String EXTRA = "extra";
        private static final String TITLE = "title";
        private static final String TABLE_NAME = "book_shelf_items";

        // 不要随意更改排列
        private static final String[] columns = { ID, PATH, EXTRA, TIME, //
                STATE, TITLE, AUTHOR };

        public DbHelper() {
            // Version 3 is the layout with the title and author columns, which onUpgrade adds to
            // older tables.
            super(ApplicationInit.appContext,
                    "book_shelf_item.db", // database name.
                    null, // default cursor factory
                    3); // database version
        }

        public void onCreate(SQLiteDatabase db) {
            try {
                // Failures are logged and swallowed, so a failed create leaves the helper without
                // a table and later queries fail into their own log calls.
                db.execSQL(createTableSql);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * Each step adds what its version lacks. From version 1 both title and author are added;
         * from version 2 only author.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                if (oldVersion <= 0) {
                    db.execSQL(createTableSql);
                }

                if (oldVersion < 2) {
                    String sql = "alter table " + TABLE_NAME + " add " + TITLE + " " + "text";
                    db.execSQL(sql);
                }

                if (oldVersion < 3) {
                    String sql = "alter table " + TABLE_NAME + " add " + AUTHOR + " " + "text";
                    db.execSQL(sql);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        public synchronized SQLiteDatabase getWritableDatabase() {
            // Synchronized so callers outside the query methods, such as saveAll and saveBatch,
            // open the database one at a time.
            return super.getWritableDatabase();
        }

        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        // 创建表
        private static final String createTableSql = "create table if not exists " + TABLE_NAME + " (" + ID
                + " integer primary key autoincrement, " + PATH + " text, " + EXTRA + " text, " + TIME + " long, "
                + STATE + " int, " + TITLE + " " + "text, " + AUTHOR + " " + "text" + ")";

        /**
         * Plain insert with no lookup by path. Errors are logged here and never rethrown despite
         * the throws clause.
         */
        public void insertItem(SQLiteDatabase database, BookItem item) throws Exception {
            try {
                ContentValues values = toValues(item);

                if (values != null && database != null
                        && database.isOpen()
                        && !database.isReadOnly())
                    database.insert(TABLE_NAME, null, values);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        public void upsertItem(SQLiteDatabase database, BookItem item) throws Exception {
            // Runs before the null check; refreshItem already ignores a null item.
            refreshItem(item);

            if (item == null || database == null) {
                return;
            }
            try {
                if (!database.isOpen() || database.isReadOnly()) {
                    return;
                }
                String whereClause = PATH + "=?";
                String[] whereArgs = {item.path};

                ContentValues values = new ContentValues();
                values.put(TITLE, item.title);
                values.put(AUTHOR, item.author);

                // Only title and author are updated. For example, an existing row with time 100
                // and state NEW keeps both, even if the item carries time 200 and state NONE.
                int updateRows = database.update(TABLE_NAME, values, whereClause, whereArgs);
                // No matching row means a new item, so the insert also writes path, time and
                // state.
                if (updateRows <= 0) {
                    values.put(PATH, item.path);
                    values.put(TIME, item.time);
                    values.put(STATE, item.state.ordinal());
                    database.insert(TABLE_NAME, null, values);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        private ContentValues toValues(BookItem item) {
            ContentValues values = null;
            if (item != null) {
                values = new ContentValues();

                values.put(PATH, item.path);
                values.put(TIME, item.time);
                // The state is stored as its ordinal: NONE 0, NEW 1, SLOP 2.
                values.put(STATE, item.state.ordinal());
                values.put(TITLE, item.title);
                values.put(AUTHOR, item.author);
            }
            return values;
        }

        // 数据库查询
        public synchronized BookItem queryItem(String path) {
            BookItem item = null;
            Cursor cursor = null;
            SQLiteDatabase database = null;

            try {
                if (!TextUtils.isEmpty(path)) {
                    // Each query opens the database and closes it in finally, so no connection
                    // outlives the call.
                    database = super.getWritableDatabase();

                    if (database != null && database.isOpen()) {
                        String selection = PATH + "=?";
                        String[] selectionArgs = {path};

                        cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            // Only the first matching row is used when a path has several.
                            cursor.moveToFirst();
                            item = readItem(cursor);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // 关闭
                closeCursor(cursor);
                closeDatabase(database);
            }
            // Filling the caches here is what lets getBookId and getAuthor answer from memory
            // after one database hit.
            if (item != null && !TextUtils.isEmpty(item.title)) {
                titles.put(item.path, item.title);
                authors.put(item.path, item.author);
            }
            return item;
        }

        public synchronized ArrayList<BookItem> queryItemsByParent(String parent) {
            ArrayList<BookItem> items = null;
            Cursor cursor = null;
            SQLiteDatabase database = null;

            try {
                if (!TextUtils.isEmpty(parent)) {
                    database = super.getWritableDatabase();
                    if (database != null && database.isOpen()) {
                        // The parent argument is matched against the title column, the same key
                        // used by updateStateByParent.
                        String selection = TITLE + "=?";
                        String[] selectionArgs = {parent};
                        cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
                        if (cursor != null) {
                            int size = cursor.getCount();
                            if (size > 0) {
                                items = new ArrayList<BookItem>(size);

                                cursor.moveToFirst();
                                while (!cursor.isAfterLast()) {
                                    items.add(readItem(cursor));
                                    cursor.moveToNext();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeCursor(cursor);
                closeDatabase(database);
            }

            // null rather than an empty list when nothing matches or the query fails.
            return items;
        }

        public synchronized ArrayList<BookItem> queryAllItems() {
            ArrayList<BookItem> items = null;
            Cursor cursor = null;
            SQLiteDatabase database = null;
            try {
                // A read-only database is skipped, so this returns null unless the database is
                // writable.
                database = getReadableDatabase();

                if (database != null && database.isOpen()
                        && !database.isReadOnly()) {
                    cursor = database.query(TABLE_NAME, columns, null, null, null,
                            null, null);
                    if (cursor != null) {
                        int size = cursor.getCount();
                        if (size > 0) {
                            items = new ArrayList<BookItem>(size);

                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                BookItem item = readItem(cursor);
                                if (item != null) {
                                    items.add(item);
                                }
                                cursor.moveToNext();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeCursor(cursor);
                closeDatabase(database);
            }

            // null when the table is empty, which reload treats the same as no rows.
            return items;
        }

        private BookItem readItem(Cursor cursor) {
            BookItem item = null;
            if (cursor != null && !cursor.isClosed()) {
                item = new BookItem(cursor.getString(1));
                item.time = cursor.getLong(3);
                // State goes through fromCode, so any stored code other than 1 reads back as NONE.
                item.state = ItemState.fromCode(cursor.getInt(4));

                item.title = cursor.getString(5);
                item.author = cursor.getString(6);
            }
            return item;
        }

        public synchronized void saveItem(BookItem item) {
            if (item != null) {
                // refreshItem may downgrade the state before it is written.
                refreshItem(item);

                SQLiteDatabase database = null;

                try {
                    database = super.getWritableDatabase();
                    String whereClause = PATH + "=?";
                    String[] whereArgs = {item.path};

                    ContentValues values = new ContentValues();

                    values.put(STATE, item.state.ordinal());
                    values.put(TIME, item.time);
                    values.put(TITLE, item.title);
                    values.put(AUTHOR, item.author);

                    // Update first, and insert only when no row has this path. Repeated saves of
                    // one path therefore keep a single row, unless saveBatch has already added
                    // duplicates.
                    int updateRows = database.update(TABLE_NAME, values, whereClause, whereArgs);
                    if (updateRows <= 0) {
                        values.put(PATH, item.path);
                        database.insert(TABLE_NAME, null, values);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    closeDatabase(database);
                }
            }
        }

        public synchronized void updateState(String path, ItemState state) {
            if (TextUtils.isEmpty(path) || state == null) {
                return;
            }

            SQLiteDatabase database = null;

            try {
                database = super.getWritableDatabase();

                if (database != null && database.isOpen()
                        && !database.isReadOnly()) {
                    String whereClause = PATH + "=?";
                    String[] whereArgs = {path};

                    ContentValues values = new ContentValues();
                    values.put(STATE, state.ordinal());

                    int updateRows = database.update(TABLE_NAME, values, whereClause, whereArgs);
                    // For an unknown path the inserted row has the current time and no title or
                    // author.
                    if (updateRows <= 0) {
                        values.put(PATH, path);
                        values.put(TIME, System.currentTimeMillis());

                        database.insert(TABLE_NAME, null, values);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeDatabase(database);
            }
        }

        public synchronized void updateStateByParent(String path,
                                                     String parent, ItemState state) {
            // The path is needed only for the insert fallback, but an empty path still blocks the
            // update.
            if (TextUtils.isEmpty(parent) || TextUtils.isEmpty(path) || state == null) {
                return;
            }

            SQLiteDatabase database = null;

            try {
                database = super.getWritableDatabase();

                if (database != null && database.isOpen() && !database.isReadOnly()) {
                    // Every row whose title equals parent gets the new state, whatever its path.
                    String whereClause = TITLE + "=?";
                    String[] whereArgs = {parent};

                    ContentValues values = new ContentValues();
                    values.put(STATE, state.ordinal());

                    int updateRows = database.update(TABLE_NAME, values, whereClause, whereArgs);
                    if (updateRows <= 0) {
                        values.put(PATH, path);
                        values.put(TIME, System.currentTimeMillis());
                        values.put(TITLE, parent);

                        database.insert(TABLE_NAME, null, values);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeDatabase(database);
            }
        }

        public synchronized void updateTitles(String path, String title,
                                              String author) {
            // An empty title skips the write entirely, but an empty author is stored as given.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(path)) {
                return;
            }

            SQLiteDatabase database = null;

            try {
                database = super.getWritableDatabase();

                if (database != null && database.isOpen()
                        && !database.isReadOnly()) {
                    String whereClause = PATH + "=?";
                    String[] whereArgs = {path};

                    ContentValues values = new ContentValues();
                    values.put(TITLE, title);
                    values.put(AUTHOR, author);

                    // Update only. A path with no row is left without one, since there is no
                    // insert fallback.
                    database.update(TABLE_NAME, values, whereClause, whereArgs);
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeDatabase(database);
            }
        }

        public synchronized void deleteItem(String path) {
            if (!TextUtils.isEmpty(path)) {
                SQLiteDatabase database = null;

                try {
                    database = super.getWritableDatabase();
                    if (database != null && database.isOpen() && !database.isReadOnly()) {
                        String whereClause = PATH + "=?";
                        String[] whereArgs = {path};
                        // Removes every row with this path, including duplicates left by scans.
                        database.delete(TABLE_NAME, whereClause, whereArgs);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    closeDatabase(database);
                }
            }
        }

        public synchronized void closeDatabase(SQLiteDatabase database) {
            // Already-closed or null databases are ignored, so callers may call this
            // unconditionally in finally blocks.
            if (database != null && database.isOpen()) {
                try {
                    database.close();
                } catch (Exception e) {
                    // Close failures are logged at verbose level and not rethrown.
                    Logger.verbose(e);
                }
            }
        }

        public void closeCursor(Cursor cursor) {
            if (cursor != null) {
                try {
                    // Close errors are swallowed so a failing cursor does not hide the query's
                    // result.
                    cursor.close();
                } catch (Exception e) {
                    Logger.verbose(e);
                }
            }
        }
    }

    /**
     * Stored in the table by ordinal.
     */
    public static enum ItemState {
        NONE, NEW, SLOP;
        public static ItemState fromCode(int ordinal) {
            // Only code 1 maps to NEW. Code 2, SLOP's ordinal, reads back as NONE, as do codes 0,
            // -1 and any other value.
            if (ordinal == 1) {
                return ItemState.NEW;
            } else {
                return ItemState.NONE;
            }
        }
    }

    /**
     * A row of the table plus a label. In this code label is read only by toString.
     */
    public static class BookItem {
        public String label;
        public long time;
        public ItemState state;

        public String path;
        public String title;
        public String author;

        public BookItem(String path) {
            this.path = path;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Produces text such as "[null]-[NEW]-[123]: /sdcard/a.cro" for an item with no label,
            // state NEW and time 123.
            builder.append("[").append(label).append("]-[").append(state)
                    .append("]-[");
            builder.append(time).append("]: ").append(path);
            return builder.toString();
        }
    }
    // 仅记录书籍文件的状态
    private static final Hashtable<String, ItemState> bookStates = new Hashtable<String, ItemState>();
    /**
     * Replaced by each scanFiles call that finds files, then passed to saveBatch and started.
     */
    private static TaskRunner batchRunner;
}
