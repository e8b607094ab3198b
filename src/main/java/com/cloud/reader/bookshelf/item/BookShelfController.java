/*
 * Drives the bookshelf screen on top of BookShelfLoader by deleting, sorting and opening entries
 * in the shared items list and keeping their chapter-update data current. On construction it
 * creates a ChapterUpdateChecker and, outside debug mode, starts an update check. When that check
 * completes, its callback reloads the checker's cache and posts message 0 to messageHandler, which
 * refreshes each item's zone fields and then calls the ReadyListener. Opening a book hands the
 * file to FileOpener and clears the book's new-update flag in BookInfoDatabase. release drops any
 * pending message before the loader frees its queue and covers.
 */
package com.cloud.reader.bookshelf.item;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.bookinfo.BookInfoDatabase;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.bookshelf.BookShelfDatabase;
import com.cloud.reader.browser.filebrowser.FileOpener;
import com.cloud.reader.browser.sort.FileSizeComparator;
import com.cloud.reader.browser.sort.LastReadComparator;
import com.cloud.reader.browser.sort.PinyinComparator;
import com.cloud.reader.browser.sort.SortableComparator;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.favorite.BookmarkDb;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.zone.ChapterUpdateChecker;
import com.toutiao.reader.R;
import com.obnoren.shelf.ShelfModeListener;
import com.obnoren.shelf.ShelfPreferences;

import java.io.File;
import java.util.Collections;

/**
 * book shelf over ride the data/interface
 */
public class BookShelfController extends BookShelfLoader {

    /**
     * Cast to BaseActivity for the waiting dialog when a folder is deleted, so callers must pass a
     * BaseActivity subclass.
     */
    private Activity activity;
    private FileOpener fileBrowser;
    /**
     * Also passed to super; messageHandler calls it once zone info has been refreshed after the
     * update check.
     */
    private ReadyListener listener;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the controller, so
     * handleMessage runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Message 0 is sent only from the update-check callback in initZone, after loadCache
            // has run, so fillZoneInfo reads the fresh cache for every item.
            switch (msg.what) {
                case 0:
                    for (BookShelfItem item : items) {
                        fillZoneInfo(item);
                    }
                    if (BookShelfController.this.listener != null) {
                        BookShelfController.this.listener.onReady();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    public BookShelfController(Activity activity, boolean debug,
            ReadyListener listener) {
        super(listener);
        this.activity = activity;
        this.fileBrowser = FileOpener.newInstance(activity);
        this.listener = listener;
        initZone(debug);
    }

    private void initZone(boolean debug) {
        // The checker is only created if none exists yet; in debug mode no update check runs, so
        // onReady is never triggered from this path.
        if (zoneManager == null) {
            zoneManager = new ChapterUpdateChecker();
            if (!debug)
                zoneManager.checkUpdate(null, new ChapterUpdateChecker.UpdateCallback() {

                    @Override
                    public void onComplete() {
                        zoneManager.loadCache();
                        messageHandler.sendEmptyMessage(0);
                    }
                });
        }
    }

    /**
     * A negative or out-of-range index, or a null list, does nothing, and a read-only file only
     * shows a toast. Folders are deleted off the main thread behind a cancelable waiting dialog,
     * while files are deleted inline. In both cases the deletion goes through
     * BookFileUtils.deleteBook with fresh database helpers, and the ShelfModeListener parameter,
     * which shadows the ReadyListener field, receives the original index. items itself is not
     * changed here.
     */
    public void deleteItem(int index, final ShelfModeListener listener) {
        if (index > -1 && items != null && index < items.size()) {
            final int position = index;
            final BookShelfItem item = items.get(index);
            final File file = item.getFile();
            if (!file.canWrite()) {
                ToastUtil.showResShort(R.string.operate_delete_read_only);
                return;
            }

            if (file.isDirectory()) {
                ((BaseActivity) activity).getWaiting().setCancelable(true)
                        .showLoading(0);
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        BookFileUtils.deleteBook(item.getFile(),
                                new BookShelfDatabase(activity),
                                new BookmarkDb(), new HistoryDatabase());
                        // Always returns null, so onDeleteFinished gets null and only hides the
                        // dialog and notifies the listener.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        onDeleteFinished(result);
                    }

                    protected void onDeleteFinished(Integer result) {
                        ((BaseActivity) activity).hideWaiting();
                        if (listener != null) {
                            listener.onModeChanged(position);
                        }
                    }
                }.execute();
            } else {
                BookFileUtils.deleteBook(item.getFile(), new BookShelfDatabase(
                        activity), new BookmarkDb(), new HistoryDatabase());
                if (listener != null) {
                    listener.onModeChanged(position);
                }
            }
        }
    }

    /**
     * Sorts the items in place by the stored shelf sort: 0 by name, 1 by the time added to the
     * shelf, 2 by the last read time. Folders stay before books.
     */
    public void sortItems() {
        SortableComparator<Object> comparator;
        // A stored 1 selects FileSizeComparator, and any value other than 0 or 1 falls through to
        // LastReadComparator.
        switch (ShelfPreferences.getShelfSort(activity)) {
            case 0:
                comparator = new PinyinComparator();
                break;
            case 1:
                comparator = new FileSizeComparator();
                break;
            default:
                comparator = new LastReadComparator();
                break;
        }
        // A new comparator is built and reset on each call before Collections.sort reorders the
        // shared items list in place.
        comparator.reset();
        Collections.sort(items, comparator);
    }

    @Override
    public void openBook(BookShelfItem item) {
        File file = item.getFile();
        // A missing file is replaced by a File built from its absolute path, so FileOpener and the
        // bookId lookup both receive an absolute path.
        if (!file.exists()) {
            file = new File(file.getAbsolutePath());
        }
        BookShelfController.this.fileBrowser.openFile(file, false);
        // The book id recorded is the one BookShelf holds for the path.
        recordBookRead(BookShelf.getBookId(file.getAbsolutePath()));
    }

    /**
     * Record the book is read.Also change the statue of book
     */
    private void recordBookRead(String bookId) {
        // A null or empty id skips the database. The checker forgets the book only when
        // clearNewUpdate returns true, errors are logged rather than thrown, and closeDatabase
        // runs in finally even if openDatabase failed.
        if (!TextUtils.isEmpty(bookId)) {
            BookInfoDatabase database = new BookInfoDatabase(activity);
            try {
                database.openDatabase();
                if (!TextUtils.isEmpty(bookId)) {
                    if (database.clearNewUpdate(bookId)) {
                        zoneManager.removeBook(bookId);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                database.closeDatabase();
            }
        }
    }

    @Override
    public void release() {
        // Removing message 0 first keeps handleMessage from refilling items after the loader has
        // released its queue and covers.
        if (messageHandler != null)
            messageHandler.removeMessages(0);
        super.release();
    }

}
