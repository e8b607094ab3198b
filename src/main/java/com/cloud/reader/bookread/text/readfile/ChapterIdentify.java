/*
 * Shows a text book's chapter list split into pages of pageSize entries, and returns the chosen
 * chapter to the caller. onCreate reads the path, chapter name and origin from the intent.
 * notifyActivity then runs initList on a worker thread, and handler runs initContent on the main
 * thread to fill the adapter, pick a tab and bind the split service when chapters still need
 * extracting. The service reports through client, which posts progress or finish messages to
 * chapterSplitHandler; a finish rebuilds the pages and shows them again. The paging methods and
 * itemClick share currentPage, pagesList, currentList and the last_page/last_selection pair that
 * initList computes.
 */
package com.cloud.reader.bookread.text.readfile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.ChapterSplitCallback;
import com.cloud.reader.bookread.text.ChapterSplitService;
import com.cloud.reader.bookread.text.SmartSplitChapter;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.content.ContentActivity;
import com.cloud.reader.common.db.ChapterDatabase;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.Bookmark;
import com.cloud.reader.favorite.noteadapter.ChapterAdapter;
import com.toutiao.reader.R;

import java.util.ArrayList;

public class ChapterIdentify extends ContentActivity {

    private String filename;
    private String chapterName = null;
    /**
     * keyBack swallows the back key while this is true.
     */
    private boolean isWaiting = false;
    /**
     * One adapter serves every page; paging replaces its items instead of creating a new adapter.
     */
    private ChapterAdapter adapter = new ChapterAdapter(this);
    /**
     * Flat list of every entry, rebuilt by each initList call; it may start with a "continue last"
     * entry taken from reading history.
     */
    private ArrayList<Bookmark> dataList = null;
    /**
     * dataList cut into consecutive chunks of pageSize; page n (1-based) is at index n - 1.
     */
    private ArrayList<ArrayList<Bookmark>> pagesList = new ArrayList<ArrayList<Bookmark>>();
    private ArrayList<Bookmark> currentList = null;
    private ChapterDatabase bookChapterDB = new ChapterDatabase();
    private int currentPage = 1;
    /**
     * Page count, kept at least 1 even when no chapters exist, so the page info never shows zero
     * pages.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    /**
     * Row within the current page that initContent scrolls to, set by initList to the last-read
     * chapter.
     */
    private int selection = 0;
    // 当前打开的页面
    private int last_page = -1;
    // 当前打开的页面的index
    private int last_selection = -1;
    /**
     * Result code that itemClick passes to setResult along with the chosen chapter's intent.
     */
    public final static int JUMPRESULT = 45;

    private String from;

    private final static int MSG_CI_PROGRESS = 0;
    private final static int MSG_CI_FINISH = 1;
    /**
     * Created on the main thread, so initContent touches views there after the worker thread in
     * notifyActivity has built the list.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            initContent();
        }
    };
    private Handler chapterSplitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CI_PROGRESS: {
                    Bundle b = (Bundle) msg.obj;
                    // Progress travels in a Bundle under "progress"; a missing value becomes -1.
                    int progress = b.getInt("progress", -1);
                    if (bar != null) {
                        bar.setProgress(progress);
                    }
                }
                break;
                case MSG_CI_FINISH: {
                    dataList.clear();
                    // initList appends pages to pagesList, so it must be emptied first or the old
                    // pages would stay in front of the new ones.
                    pagesList.clear();
                    initList();
                    initContent();
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * Handed to the split service; progress is forwarded as a message to chapterSplitHandler,
     * which updates the bar, instead of touching views here.
     */
    private ChapterSplitCallback client = new ChapterSplitCallback() {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onChapterSplitted(int progress) throws RemoteException {
            Bundle b = new Bundle();
            b.putInt("progress", progress);
            chapterSplitHandler.sendMessage(chapterSplitHandler.obtainMessage(MSG_CI_PROGRESS, b));
        }

        @Override
        public void onChapterSplitFailed(int code) throws RemoteException {
            // This unbinds the service, drops the reference and reloads the list from whatever
            // chapters the database now holds. Clearing the bound flag also stops onDestroy from
            // unbinding a second time.
            unbindService(conn);
            isServiceBound = false;
            smartSplitChapterService.stopSplit();
            smartSplitChapterService = null;
            chapterSplitHandler.sendEmptyMessage(MSG_CI_FINISH);
        }
    };
    /**
     * Set when the service connects, and cleared on disconnect or on split failure.
     */
    private ChapterSplitService smartSplitChapterService = null;
    /**
     * Holds the return value of bindService and guards unbindSmartSplitService against unbinding
     * twice.
     */
    private boolean isServiceBound = false;
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder into the split-service interface before the callback is
            // registered.
            smartSplitChapterService = ChapterSplitService.ChapterSplitServiceStub.asInterface(service);
            try {
                smartSplitChapterService.registerCallback(client);
                // A binding also happens while a split is already running; in that case this only
                // registers for progress and does not start a second split.
                if (!SmartSplitChapter.isSplitting())
                    smartSplitChapterService.startSplit();
            } catch (Exception e) {
                Logger.debug(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // Failures while stopping are only logged, so the reference is cleared regardless.
                smartSplitChapterService.stopSplit();
            } catch (Exception e) {
                Logger.debug(e);
            }
            smartSplitChapterService = null;
        }
    };

    @Override
    public BaseActivity.ActivityType getActivityType() {
        return BaseActivity.ActivityType.text_chapter;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        initData();
        notifyActivity();
    }

    private void initData() {
        // getExtras() must be present; chapterName may be null, which lets initList offer the
        // "continue last" entry, and from is matched against "FileBrowser".
        filename = getIntent().getExtras().getString("absolutePath");
        chapterName = getIntent().getExtras().getString("chapterName");
        from = getIntent().getExtras().getString("from");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the split-service binding so the connection does not outlive the activity.
        unbindSmartSplitService();
    }

    /**
     * 判断是否是通过文件浏览器进入
     */
    private boolean isFromFileBrowser() {
        if (from != null && from.equals("FileBrowser")) {
            return true;
        }

        return false;
    }

    /**
     * 初始化章节
     */
    private void initContent() {
        // 处理列表显示
        if (pagesList.size() > 0) {
            // currentPage is 1-based, hence the minus one.
            currentList = pagesList.get(currentPage - 1);
            adapter.setItems(pagesList.get(currentPage - 1));
        } else {
            adapter.clearItems();
        }

        // 处理选中索引
        if (currentPage == last_page) {
            adapter.setSelectedPosition(last_selection);
        } else {
            adapter.setSelectedPosition(-1);
        }

        // 自动跳转至提取目录
        boolean flag = bindSmartSplitChapterService();
        /**
         * 章节提取中/需要提取章节
         */
        if (flag) {
            // Tab 2 shows extraction progress; otherwise tab 1 is shown for an empty list and tab
            // 0 for chapters.
            skipContentToTab(2);
        } else {
            // 判断当前是否显示为空文件
            skipContentToTab(adapter.getCount() == 0 ? 1 : 0);
        }

        // 处理翻页
        if (pageNum > 1) {
            layout_floor.setVisibility(View.VISIBLE);
        } else {
            layout_floor.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
        // Scrolls to the row initList picked, so the last-read chapter is visible on opening.
        listView.setSelection(selection);
        listView.requestFocus();

        // 更新记录
        updatePageInfo(currentPage, pageNum);
        // 全部显示
        skipToTab(0);
    }

    /**
     * 跳页
     *
     * @param page
     */
    public void jumpPage(int page) {
        // 判断边界，不允许越界
        if (page <= 0) {
            page = 1;
        } else {
            if (page > pageNum) {
                page = pageNum;
            }
        }

        currentPage = page;

        // 跳转
        currentList = pagesList.get(currentPage - 1);
        adapter.setItems(currentList);

        // 更新记录
        updatePageInfo(currentPage, pageNum);

        if (currentPage == last_page) {
            adapter.setSelectedPosition(last_selection);
        } else {
            adapter.setSelectedPosition(-1);
        }

        // 转至顶部
        listView.setSelection(0);
        listView.requestFocus();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds dataList from reading history plus the chapter database, cuts it into pages and
     * computes currentPage, selection, last_page and last_selection. The first call runs on the
     * worker thread started in notifyActivity; later calls come from chapterSplitHandler after a
     * split finishes.
     */
    private void initList() {
        dataList = new ArrayList<Bookmark>();
        // Saved reading offset; -1 means none was found, so every chapter with offset 0 or more
        // counts as past it and the first entry is selected.
        long firstPagePosition = -1;
        Cursor cursor = null;
        HistoryDatabase db = new HistoryDatabase();
        try {
            db.openDatabase();
            try {
                // 1）从头部追加继续上次阅读,首页面需展示
                cursor = db.queryHistoryByPath(filename);
                int len = cursor.getCount();
                // The "continue last" entry is added only when no chapter was requested, the
                // screen was opened from the file browser and exactly one history row exists.
                if (chapterName == null && isFromFileBrowser()
                        && null != cursor && len == 1) {
                    cursor.moveToFirst();
                    Bookmark bm = new Bookmark();
                    bm.setBookName(cursor.getString(0));
                    bm.setSummary(getString(R.string.continue_last));
                    bm.setMarkExcursion(cursor.getLong(2));
                    // The history offset in column 2 serves both as this entry's jump target and
                    // as the position searched for while paging.
                    firstPagePosition = cursor.getLong(2);
                    bm.setSectOffset(cursor.getInt(3));
                    bm.setPercentum(cursor.getInt(7));
                    dataList.add(bm);
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                db.closeCursor(cursor);
            }

            // Falls back to the history of the requested chapter only when the first query gave no
            // position.
            if (firstPagePosition < 0) {
                try {
                    // 2）获取上次章节的位置
                    cursor = db.queryChapterHistory(filename, chapterName);
                    if (null != cursor && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        firstPagePosition = cursor.getLong(2);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    db.closeCursor(cursor);
                }
            }

        } catch (Exception e) {
            Logger.error(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {
                Logger.debug(e);
            }
        }

        try {
            // 3）从数据库获取Chapter列表
            bookChapterDB.open(this);
            try {
                cursor = bookChapterDB.queryChapters(filename, chapterName);
                // On an empty cursor moveToFirst leaves it after the last row, so the loop adds
                // nothing.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Bookmark bookmark = new Bookmark();
                    bookmark.setBookName(cursor.getString(0));
                    bookmark.setChapterName(cursor.getString(4));
                    bookmark.setSummary(cursor.getString(1));
                    bookmark.setMarkExcursion(cursor.getLong(2));
                    bookmark.setPercentum(cursor.getInt(5));
                    dataList.add(bookmark);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                Logger.debug(e);
            } finally {
                bookChapterDB.close();
            }

            // 按 pageSize 分页，并定位上次阅读位置
            if (dataList != null) {
                int array_size = dataList.size();
                int begin_index = 0;
                boolean is_contain = false;
                while (begin_index < array_size) {
                    ArrayList<Bookmark> content = new ArrayList<Bookmark>();
                    content.clear();
                    // Strict comparison: with 40 entries the chunk starting at 20 takes the else
                    // branch, which handles the last page whether or not it is full.
                    if ((begin_index + pageSize) < array_size) {
                        for (int j = begin_index; j < (begin_index + pageSize); j++) {

                            if (!is_contain
                                    && dataList.get(j).getMarkExcursion() > firstPagePosition) {

                                this.currentPage = begin_index / pageSize + 1;
                                this.selection = j - begin_index;

                                if (this.selection == 0 && currentPage != 1) {
                                    this.currentPage = currentPage - 1;
                                    this.selection = pageSize - 1;
                                } else {
                                    // Only the very first entry can reach here with row 0, and it
                                    // stays at row 0 because there is no earlier entry to step
                                    // back to.
                                    if (j == 0) {
                                        this.selection = 0;
                                    } else {
                                        this.selection--;
                                    }
                                }

                                last_page = this.currentPage;
                                last_selection = this.selection;

                                is_contain = true;
                            }

                            content.add(dataList.get(j));
                        }
                    } else {
                        for (int j = begin_index; j < array_size; j++) {
                            if (!is_contain
                                    && dataList.get(j).getMarkExcursion() > firstPagePosition) {

                                this.currentPage = begin_index / pageSize + 1;
                                this.selection = j - begin_index;

                                if (this.selection == 0 && currentPage != 1) {
                                    this.currentPage--;
                                    this.selection = pageSize - 1;
                                } else if (j != 0) {
                                    this.selection--;
                                }

                                last_page = this.currentPage;
                                last_selection = this.selection;

                                is_contain = true;
                            }

                            content.add(dataList.get(j));
                        }
                        // 没有找到时，选中最后一页的最后一项
                        if (!is_contain) {
                            this.currentPage = begin_index / pageSize + 1;
                            this.selection = (array_size - begin_index) - 1;

                            last_page = this.currentPage;
                            last_selection = this.selection;
                        }
                    }
                    pagesList.add(content);
                    begin_index += pageSize;
                }
            }

            // An empty dataList yields no pages, yet pageNum still becomes 1.
            pageNum = pagesList.size();
            if (pageNum == 0) {
                pageNum = 1;
            }

        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * 绑定后台智能拆分章节服务
     *
     * @return 是否提交拆分任务（提交，true，不提交false）
     */
    private boolean bindSmartSplitChapterService() {
        // Returns true when a split was submitted or is already running, which sends initContent
        // to the progress tab.
        boolean result = true;
        bookChapterDB.open(this);
        try {
            int state = bookChapterDB.getSplitState(
                    getIntent().getStringExtra("absolutePath"),
                    getIntent().getStringExtra("chapterName"));
            // Split states 0 and 2 skip binding unless a split is already running; any other state
            // binds.
            if ((state != 2 && state != 0) || SmartSplitChapter.isSplitting()) {
                String path = getIntent().getStringExtra("absolutePath");
                Intent intent = new Intent(this, SmartSplitChapter.class);
                Bundle bundle = new Bundle();
                bundle.putString("absolutePath", path);
                bundle.putString("chapterName", getIntent()
                        .getStringExtra("chapterName"));
                // Extras missing from this activity's intent are forwarded as 0.
                bundle.putInt("code", getIntent().getIntExtra("code", 0));
                bundle.putInt("request", getIntent().getIntExtra("request", 0));
                intent.putExtras(bundle);
                // BIND_AUTO_CREATE creates the service if it is not running; the flag records
                // whether the bind call succeeded.
                isServiceBound = bindService(intent, conn, BIND_AUTO_CREATE);
            } else {
                result = false;
            }
        } catch (Exception e) {
            Logger.error(e);
            // On error this reports no split, so initContent shows either the list or the empty
            // tab.
            result = false;
        } finally {
            bookChapterDB.close();
        }
        return result;
    }

    /**
     * This unbinds whenever a binding is held, whether or not the service has connected yet; the
     * bound flag is cleared once the binding is released.
     */
    private void unbindSmartSplitService() {
        if (isServiceBound) {
            try {
                Logger.error("manual unbind");
                isServiceBound = false;
                unbindService(conn);
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
    }

    @Override
    protected void initLayoutContent() {
        super.initLayoutContent();
    }

    @Override
    protected void notifyActivity() {
        super.notifyActivity();
        // The waiting view stays up until a tab change calls hideWaiting.
        showWaiting(false, 0);
        // 提取章节(从数据库获取书籍章节,没有就提交后台提取的任务),显示目录
        new Thread() {
            public void run() {
                // 章节名列表展示
                initList();
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    @Override
    protected boolean keyBack() {
        if (isWaiting) {
            return true;
        }
        return super.keyBack();
    }

    @Override
    protected void btnBack() {
        super.btnBack();
        // finish follows the base handling so the screen closes without returning a result.
        finish();
    }

    /**
     * page事件触发
     */
    @Override
    protected void pagePre(View v) {
        super.pagePre(v);
        // 判断边界，不允许越界
        if (this.currentPage <= 1) {
            this.currentPage = pageNum;
            currentList = pagesList.get(this.currentPage - 1);
            adapter.setItems(currentList);
        } else {
            this.currentPage -= 1;
            currentList = pagesList.get(currentPage - 1);
            adapter.setItems(currentList);
        }

        updatePageInfo(currentPage, pageNum);

        if (currentPage == last_page) {
            adapter.setSelectedPosition(last_selection);
        } else {
            adapter.setSelectedPosition(-1);
        }

        // 转至顶部
        listView.setSelection(0);
        listView.requestFocus();
    }

    /**
     * page事件触发
     */
    @Override
    protected void pageNext(View v) {
        super.pageNext(v);

        // 判断边界，不允许越界
        if (this.currentPage >= pageNum) {
            // Paging wraps: going forward from the last page lands on page 1.
            this.currentPage = 1;
            currentList = pagesList.get(this.currentPage - 1);
            adapter.setItems(currentList);
        } else {
            this.currentPage += 1;
            currentList = pagesList.get(currentPage - 1);
            adapter.setItems(currentList);
        }

        updatePageInfo(currentPage, pageNum);

        if (currentPage == last_page) {
            adapter.setSelectedPosition(last_selection);
        } else {
            adapter.setSelectedPosition(-1);
        }

        // 转至顶部
        listView.setSelection(0);
        listView.requestFocus();
    }

    @Override
    protected void pageJump(String pageNum) {
        super.pageJump(pageNum);
        // An empty entry is ignored; any other value is parsed and then clamped by jumpPage.
        if (!pageNum.equals("")) {
            jumpPage(Integer.parseInt(pageNum));
        }
    }

    /**
     * point事件触发
     */
    @Override
    protected void itemClick(AdapterView<?> av, View view, int position, long id) {
        super.itemClick(av, view, position, id);

        // 处理当前选中
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();

        // 返回章节
        Bookmark chapterInfo = currentList.get(position);
        Intent intent = new Intent(this, TextViewerActivity.class);
        Bundle b = new Bundle();
        // The result carries the entry's book path, chapter, offset and section offset; the
        // section offset is set only on the "continue last" entry, so other entries pass
        // Bookmark's own value.
        b.putString("absolutePath", chapterInfo.getBookName());
        b.putString("chapterName", chapterInfo.getChapterName());
        b.putLong("location", chapterInfo.getMarkExcursion());
        b.putInt("sectOffset", chapterInfo.getSectOffset());
        b.putString("from", "FileBrowser");
        intent.putExtras(b);

        // Sets JUMPRESULT with the chapter intent and closes, handing the jump to the caller.
        this.setResult(JUMPRESULT, intent);
        finish();
    }

    @Override
    protected void itemLongClick(AdapterView<?> av, View view, int position,
                                 long id) {
        super.itemLongClick(av, view, position, id);
    }

    @Override
    protected void onContentResume() {
        super.onContentResume();
    }

    @Override
    protected Bundle getBookMarkData() {
        Bundle b = new Bundle();
        b.putInt("type", 1);
        // Bookmark data is read from the "filepath" and related extras, not from the
        // "absolutePath" extra used elsewhere, and is always marked type 1.
        b.putString("bookName", getIntent().getStringExtra("filepath"));
        b.putString("bookID",
                getIntent().getStringExtra("markBookId"));
        b.putString("url",
                getIntent().getStringExtra("key_primeval_url"));
        b.putInt("chapterIndex",
                getIntent().getIntExtra("chapterIndex", -1));
        b.putString("chapterName",
                getIntent().getStringExtra("chapterName"));
        return b;
    }

    @Override
    protected Bundle getBookNoteData() {
        Bundle b = new Bundle();
        String filePath = getIntent().getStringExtra("filepath");
        String markBookId = getIntent().getStringExtra("markBookId");
        String keyPrimevalUrl = getIntent().getStringExtra("key_primeval_url");
        int chapterIndex = getIntent().getIntExtra("chapterIndex", -1);
        String chapterName = getIntent().getStringExtra("chapterName");
        // TextUtils.isEmpty treats null and "" alike, so a missing filepath extra selects the
        // local-note branch with type 0.
        if (!TextUtils.isEmpty(filePath)) {
            // 断点模式下的书签信息
            b.putInt("type", 1);
            b.putString("bookName", filePath);
            b.putString("bookID", markBookId);
            b.putString("url", keyPrimevalUrl);
            b.putInt("chapterIndex", chapterIndex);
            b.putString("chapterName", chapterName);
        } else {
            // 本地书笔记信息
            b.putInt("type", 0);
            b.putString("bookName",
                    getIntent().getStringExtra("booknoteids"));
        }

        return b;
    }

    @Override
    protected void onTabChangeBefore(int index) {
        super.onTabChangeBefore(index);
        // Any tab change first dismisses the waiting view shown in notifyActivity.
        hideWaiting();
    }

    @Override
    protected void onTabChangeAfter(int index) {
        super.onTabChangeAfter(index);
    }

}
