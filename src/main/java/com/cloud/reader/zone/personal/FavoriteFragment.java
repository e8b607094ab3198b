/*
 * Shows the user's list of favorites, loads it page by page with request code 1003, and lets the
 * user open, delete or clear entries. init runs in a fixed order: it builds the list state,
 * inflates the views, then starts the first-page load. Pull-to-refresh restarts paging at page 1,
 * and the scroll listener asks for the next page as the list nears its end. Every page reply goes
 * to one callback, which merges rows into the shared entries list shown by the adapter; reloading
 * and loadTask mark a fresh load and a request still running. A long press leads through a menu
 * and a confirm dialog to a delete (3004) or clear (3005) request, and the result updates the rows
 * and removes the first page's cache file.
 */
package com.cloud.reader.zone.personal;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.personal.adapter.FavoriteAdapter;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.NdFavoriteData;
import com.obnoren.protocol.binary.NdResultData;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * entries is the same list object the adapter receives in initData, so every change is made to it
 * in place and the field is never replaced.
 */
public class FavoriteFragment extends PersonalPage {

    /**
     * Inflated in initViews and returned by getContentView; it stays null until init has run.
     */
    protected View contentView;

    /**
     * Lets loadFirstPage issue its request at most once for this instance, even if it is called
     * again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private ListView listView;
    private View footerView;
    /**
     * Page position for paging; pageIndex starts at 1, the scroll listener increments it, refresh
     * replaces the object, and each successful reply overwrites it from pageInfo.
     */
    private BaseNdData.Pagination pagination;
    private ArrayList<NdFavoriteData.Entry> entries;
    private FavoriteAdapter adapter;
    /**
     * True while a pull-to-refresh load is pending; the callback then clears old rows before
     * adding new ones, and stopRefreshing resets it after every reply.
     */
    private boolean reloading;
    /**
     * Handle of the page request in flight; while it is non-null and not done, the scroll listener
     * will not start another load.
     */
    private Future<?> loadTask;

    private NdFavoriteData favoriteData;

    private MultipleRefreshLayout refreshLayout;

    /**
     * Holder of the last long-pressed row; deleteFavorite reads its entry after both dialogs
     * close.
     */
    private FavoriteAdapter.FavoriteViewHolder selectedItem;
    /**
     * Menu choice from showItemMenu: 0 opens the entry, 1 deletes one favorite, 2 clears all.
     * showDeleteConfirm and its confirm button read it later.
     */
    public int operationType;

    /**
     * Token passed both to the adapter and to ImageProtocol's pauseRequests and resumeRequests
     * calls.
     */
    private final Object lock = new Object();
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Image requests are paused only during a fling and resumed when the list goes idle or
            // is dragged by touch.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    ImageProtocol.getInstance().resumeRequests(lock);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    ImageProtocol.getInstance().resumeRequests(lock);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    ImageProtocol.getInstance().pauseRequests(lock);
                    break;
                default:
                    break;
            }
        }

        // Called on every scroll step, so the condition guards against duplicate loads: a
        // non-empty list, no pending task, pages still left, and the visible range reaching the
        // adjusted end. Example: pageIndex 2 of pageNum 3 requests page 3; at 3 of 3 nothing is
        // sent.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Load the next page once the end of the list is reached
            if (totalItemCount > 0
                    && (loadTask == null || loadTask.isDone())
                    && pagination != null
                    && pagination.pageIndex < pagination.pageNum
                    && firstVisibleItem + visibleItemCount >= adjustPosition(totalItemCount, listView, footerView)) {
                // Later pages are requested with no cache key; only the first-page load passes
                // one.
                PageRequestTag tag = new PageRequestTag(5);
                // The pre-increment makes the URL ask for the page after the last one loaded; if
                // that load fails, showLoadError calls stepBack on this same pagination.
                String url = PersonalUtils.buildContentUrl(1003, buildQueryParams(++pagination.pageIndex, 5));
                loadTask = netClient.requestAsync(RequestType.QT, 1003, url, NdFavoriteData.class, tag, null, requestCallback, true);
            }
        }
    };

    /**
     * One callback serves the first-page load, refresh and scrolling. It accepts only code 1003
     * replies tagged with PageRequestTag and shows the error view for anything else.
     */
    private ResultCallback<NdFavoriteData> requestCallback = new ResultCallback<NdFavoriteData>() {

        @Override
        public void onResult(int requestCode, NdFavoriteData data, RequestParams params) {

            if (requestCode == 1003
                    && data != null
                    && params != null
                    && params instanceof PageRequestTag) {
                favoriteData = data;
                Logger.debug("$$  " + favoriteData);
                // Success
                if (favoriteData.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                    // A successful reply with no entries counts as the end of the list, not as an
                    // error.
                    boolean notEmpty = (favoriteData.entryList != null && !favoriteData.entryList.isEmpty());
                    if (notEmpty) {
                        if (refreshLayout != null) {
                            refreshLayout.hideLoading();
                            refreshLayout.hideEmpty();
                            refreshLayout.hideError();
                        }

                        // Server page info replaces the local counters, so pageNum comes from the
                        // reply.
                        pagination.setPageInfo(favoriteData.pageInfo);

                        if (entries != null) {
                            // After a refresh clears the rows, entries is empty, so the duplicate
                            // check below is skipped.
                            if (reloading) {
                                entries.clear();
                            }
                            // Skip entries that are already listed
                            if (!entries.isEmpty()) {
                                // Duplicates are collected first and removed afterwards, because
                                // removing from entryList while iterating over it would throw
                                // ConcurrentModificationException. The match uses Entry.equals.
                                // Example: entries holds A and B, the reply holds B and C, so only
                                // C is appended.
                                ArrayList<NdFavoriteData.Entry> delList = new ArrayList<>();
                                for (NdFavoriteData.Entry newInfo : favoriteData.entryList) {
                                    if (newInfo != null && entries.contains(newInfo)) {
                                        delList.add(newInfo);
                                    }
                                }
                                favoriteData.entryList.removeAll(delList);
                            }
                            entries.addAll(favoriteData.entryList);
                        }

                        // The footer stays while pages remain. For example, pageIndex 1 of pageNum
                        // 3 keeps it, and pageIndex 3 of 3 removes it.
                        if (pagination != null) {
                            if (pagination.pageIndex < pagination.pageNum) {
                                addFooter(listView, footerView);
                            } else {
                                removeFooter(listView, footerView);
                            }
                        }

                        // A refresh sets the adapter on the list again, while the next check
                        // attaches it on the first load once it has rows.
                        if (reloading && listView != null && adapter != null) {
                            listView.setAdapter(adapter);
                        }

                        if (listView != null && listView.getAdapter() == null && adapter != null
                                && !adapter.isEmpty()) {
                            listView.setAdapter(adapter);
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        reloading = false;
                    } else {
                        // An empty reply after a refresh wipes the old rows. An empty later page
                        // leaves the existing rows and only drops the footer.
                        if (reloading && entries != null) {
                            entries.clear();
                        }

                        removeFooter(listView, footerView);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        reloading = false;

                        // The empty view appears only when no rows remain, so an empty extra page
                        // keeps the list visible.
                        updateEmptyState();
                    }
                } else {
                    showLoadError();
                }
            } else {
                showLoadError();
            }

            // Runs for every reply, success or failure: it ends the pull indicator and clears
            // loadTask so that scrolling can load again.
            stopRefreshing();
            loadTask = null;
        }

        // Any progress report is handled as a failed load: the refresh indicator stops and the
        // error view is shown.
        @Override
        public void onProgress(int requestCode, int progress, RequestParams params) {

            stopRefreshing();
            showLoadError();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row view carries its FavoriteViewHolder as its tag; the click opens that
            // entry's actionUrl and ignores position and id.
            Object tag = view.getTag();
            if (tag != null && tag instanceof FavoriteAdapter.FavoriteViewHolder) {
                FavoriteAdapter.FavoriteViewHolder holder = (FavoriteAdapter.FavoriteViewHolder) tag;
                if (holder != null && holder.entry != null) {
                    AppUtils.openInBookShop(activity, holder.entry.actionUrl);
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof FavoriteAdapter.FavoriteViewHolder) {
                // Stored in the field because deleteFavorite reads the entry later, after the menu
                // and confirm dialogs.
                selectedItem = (FavoriteAdapter.FavoriteViewHolder) tag;
            }
            if (selectedItem != null && selectedItem.entry != null) {
                // The 5 is the resource type; it travels on as the dialog's position and then as
                // the scene of the delete request.
                showItemMenu(view, 5);
            }
            // Returning true consumes the long press, so the item click listener does not also
            // fire.
            return true;
        }
    };

    @Override
    protected void init(Bundle savedState) {
        // Order matters: initData creates the pagination and adapter that initViews and
        // loadFirstPage use, and initViews creates refreshLayout before loadFirstPage shows its
        // loading view.
        super.init(savedState);
        initData();
        initViews();
        loadFirstPage();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        super.onRestoreState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Only the page load held in loadTask is cancelled here; the delete and clear requests are
        // not tracked by a field.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDestroy();
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    /**
     * Marks requests started by this page so the callbacks can accept them with instanceof; the
     * int passed up is read back as scene in onClearResult.
     */
    private class PageRequestTag extends NdDataHandler.RequestParams {

        public PageRequestTag(int scene) {
            super(scene);
        }
    };

    /**
     * Resets the list state; because the adapter is bound to this entries object, later code
     * clears and fills it rather than assigning a new list.
     */
    private void initData() {
        favoriteData = null;
        pagination = new BaseNdData.Pagination();
        pagination.pageIndex = 1;
        entries = new ArrayList<NdFavoriteData.Entry>();
        adapter = new FavoriteAdapter(activity, lock);
        adapter.setEntries(entries);
        reloading = false;

        selectedItem = null;
    }

    private void initViews() {
        contentView = View.inflate(activity, R.layout.usergrade_type_5, null);
        listView = (ListView) contentView.findViewById(R.id.lv_first);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setFooterDividersEnabled(true);

        // Inflated once and then added or removed by addFooter and removeFooter, depending on
        // whether pages remain.
        footerView = View.inflate(activity, R.layout.item_shop_list_over_flow, null);

        refreshLayout = (MultipleRefreshLayout) contentView.findViewById(R.id.rg_first);
        refreshLayout.setEmptyImage(R.drawable.empty_ic_favorite);
        refreshLayout.setEmptyText(R.string.empty_text_favorite);
        // A refresh cancels any running load, restarts paging at page 1, and sets reloading so the
        // callback replaces rows instead of appending them.
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask != null) {
                    loadTask.cancel(true);
                    loadTask = null;
                }
                pagination = new BaseNdData.Pagination();
                pagination.pageIndex = 1;

                reloading = true;
                PageRequestTag tag = new PageRequestTag(5);

                ContentValues params = buildQueryParams(pagination.pageIndex, 5);
                String url = PersonalUtils.buildContentUrl(1003, params);
                // The refresh passes the page-1 cache key, the same path that loadFirstPage and
                // the delete handlers build.
                String cacheKey = netClient.buildCacheFilePath(RequestType.QT, 1003, tag, params,
                        NdFavoriteData.class);


                loadTask = netClient.requestAsync(RequestType.QT, 1003, url, NdFavoriteData.class,
                        tag, cacheKey, requestCallback, true);
            }
        });
    }

    private void loadFirstPage() {

        // compareAndSet flips the flag atomically, so only the first call sends a request.
        if (initialized.compareAndSet(false, true)) {
            if (refreshLayout != null) {
                refreshLayout.showLoadingView();
            }

            PageRequestTag tag = new PageRequestTag(5);
            ContentValues params = buildQueryParams(pagination.pageIndex, 5);
            String cacheKey = netClient.buildCacheFilePath(RequestType.QT, 1003, tag, params,
                    NdFavoriteData.class);
            String url = PersonalUtils.buildContentUrl(1003, params);

            // Only the first page is read from the cache
            loadTask = netClient.requestAsync(RequestType.QT, 1003, url, NdFavoriteData.class,
                    tag, pagination.pageIndex == 1 ? cacheKey : null, requestCallback,
                    true);
        }
    }

    /**
     * It also clears reloading, so a refresh that failed does not wipe rows on a later page load.
     */
    private void stopRefreshing() {

        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.stopRefreshing();
        }

        reloading = false;
    }

    /**
     * Loading is hidden in every case, but the empty view appears only when no rows are left;
     * otherwise the other views stay as they are.
     */
    private void updateEmptyState() {
        if (refreshLayout != null) {
            refreshLayout.hideLoading();
        }

        if (entries == null || entries.isEmpty()) {
            if (refreshLayout != null) {
                refreshLayout.hideError();
                refreshLayout.showEmpty();
            }
        }
    }

    /**
     * stepBack runs on the shared pagination before the error view replaces the loading and empty
     * views.
     */
    private void showLoadError() {
        if (pagination != null) {
            pagination.stepBack();
        }

        if (refreshLayout != null) {
            refreshLayout.hideLoading();
            refreshLayout.hideEmpty();
            refreshLayout.showError();
        }
    }

    /**
     * position here is the resource type 5 passed from the long-click listener, not a row index.
     */
    private void showItemMenu(final View view, final int position) {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setTitle(R.string.fileoperationtitle);
        builder.setItems(
                ApplicationInit.appContext.getResources().getStringArray(R.array.history_operation_2),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // which indexes the history_operation_2 items: 0 opens the entry at once,
                        // 1 deletes it, 2 clears all.
                        switch (which) {
                            case 0:
                                operationType = 0;
                                Object tag = view.getTag();
                                if (tag != null && tag instanceof FavoriteAdapter.FavoriteViewHolder) {
                                    FavoriteAdapter.FavoriteViewHolder holder = (FavoriteAdapter.FavoriteViewHolder) tag;
                                    if (holder != null && holder.entry != null && !TextUtils.isEmpty(holder.entry.actionUrl)) {
                                        AppUtils.openInBookShop(activity, holder.entry.actionUrl);
                                    }
                                }

                                break;
                            case 1:
                                operationType = 1;
                                break;
                            case 2:
                                operationType = 2;
                                break;
                            default:
                                break;
                        }

                        // Only delete and clear lead to a confirmation dialog; opening the entry
                        // needs none.
                        if (activity != null && (operationType == 1 || operationType == 2)) {
                            showDeleteConfirm(position);
                        }

                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showDeleteConfirm(final int position) {
        int msgID;

        // A clear shows its own hint; delete and any other value use the generic delete message.
        switch (operationType) {
            case 1:
                msgID = R.string.common_dialog_delMsg;
                break;
            case 2:
                msgID = R.string.clear_favorite_hint;
                break;
            default:
                msgID = R.string.common_dialog_delMsg;
                break;
        }

        new CommonDialog.AlertDialogBuilder(activity).setTitle(msgID).setPositiveButton(R.string.common_btn_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm button reads operationType when it is pressed, so it acts on
                        // the value the menu last set.
                        switch (operationType) {
                            case 1:
                                deleteFavorite(position);
                                break;
                            case 2:
                                clearFavorites(position);
                                break;
                            default:
                                break;
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * The selected entry is captured now, so the result handler removes this entry even if
     * selectedItem changes while the request runs; scene is 5 on every shown path.
     */
    private void deleteFavorite(int scene) {

        final NdFavoriteData.Entry entry = selectedItem.entry;
        PersonalUtils.fetchBookResource(netClient, entry.bookID, scene, new PageRequestTag(scene),
                new ResultCallback<NdResultData>() {

                    @Override
                    public void onResult(int requestCode, NdResultData data, RequestParams params) {
                        FavoriteFragment.this.onDeleteResult(requestCode, data, params, entry, scene);
                    }

                    @Override
                    public void onProgress(int requestCode, int progress, RequestParams params) {
                        ToastUtil.showResShort(R.string.network_error);
                    }
                });
    }

    private void onDeleteResult(int requestCode, NdResultData data, RequestParams params,
                                NdFavoriteData.Entry entry, int scene) {
        // Only code 3004 replies carrying a PageRequestTag are handled; anything else shows the
        // network error toast.
        if (requestCode == 3004 && netClient != null && data != null && params != null
                && params instanceof PageRequestTag) {
            Logger.debug(data);
            // Success
            if (data.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                if (data.result) {
                    if (entries != null) {
                        int pos = entries.indexOf(entry);
                        // The entry is on the first page, so drop that page's cache
                        if (pos > -1 && pos < 20) {
                            ContentValues firstPageParams = buildQueryParams(1, 5);
                            String cacheKey = netClient.buildCacheFilePath(RequestType.QT,
                                    1003, params, firstPageParams,
                                    NdFavoriteData.class);

                            File cacheFile = new File(cacheKey);
                            if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
                                cacheFile.delete();
                            }

                        }

                        // The local row is removed only when the server confirms and the entry is
                        // still listed; indexOf returns -1 if a refresh already dropped it.
                        if (pos > -1) {
                            entries.remove(entry);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    updateEmptyState();

                    // A message of literal "true", or an empty one, is replaced by the localized
                    // success text; any other server text is shown as is.
                    if (!TextUtils.isEmpty(data.resultMessage)) {
                        if(data.resultMessage.equals(Boolean.toString(true)))
                        {
                            data.resultMessage=ApplicationInit.appContext.getString(R.string.usergrade_favorite_del_success);
                        }
                    } else {
                        data.resultMessage = ApplicationInit.appContext
                                .getString(R.string.usergrade_favorite_del_success);
                    }
                    ToastUtil.showShort(data.resultMessage);
                } else {
                    // A failure shows the server's message if there is one and falls back to the
                    // localized failure text.
                    ToastUtil.showShort(!TextUtils.isEmpty(data.resultMessage) ? data.resultMessage
                            : ApplicationInit.appContext
                            .getString(R.string.usergrade_favorite_del_fail));
                }
            } else {
                ToastUtil.showShort(!TextUtils.isEmpty(data.resultMessage) ? data.resultMessage
                        : ApplicationInit.appContext
                        .getString(R.string.usergrade_favorite_del_fail));
            }
        } else {
            ToastUtil.showResShort(R.string.network_error);
        }
    }

    /**
     * The same scene is kept in the tag and passed to onClearResult, which compares the two before
     * acting.
     */
    private void clearFavorites(final int scene) {
        PersonalUtils.fetchResource(netClient, scene, new PageRequestTag(scene),
                new ResultCallback<NdResultData>() {

                    @Override
                    public void onResult(int requestCode, NdResultData data, RequestParams params) {
                        FavoriteFragment.this.onClearResult(requestCode, data, params, scene);
                    }

                    @Override
                    public void onProgress(int requestCode, int progress, RequestParams params) {
                        ToastUtil.showResShort(R.string.network_error);
                    }
                });
    }

    private void onClearResult(int requestCode, NdResultData data, RequestParams params, int scene) {

        // Only code 3005 replies carrying a PageRequestTag are handled; anything else shows the
        // network error toast.
        if (requestCode == 3005 && netClient != null && data != null && params != null
                && params instanceof PageRequestTag) {
            // Success
            PageRequestTag tag = (PageRequestTag) params;
            // Besides success, the tag's scene must equal the scene this clear was started with.
            if (data.resultState == ProtocolStatus.RESULT_SUCCSSED && tag.scene == scene) {
                if (data.result) {
                    // The rows are emptied locally; no reload from the server follows.
                    getEntry(tag);

                    if (!TextUtils.isEmpty(data.resultMessage)) {
                        if (data.resultMessage.equals(Boolean.toString(true))) {
                            data.resultMessage = ApplicationInit.appContext.getString(R.string.usergrade_favorite_del_success);
                        }
                    } else {
                        data.resultMessage = ApplicationInit.appContext
                                .getString(R.string.usergrade_favorite_del_success);
                    }
                    ToastUtil.showShort(data.resultMessage);
                } else {
                    ToastUtil.showShort(!TextUtils.isEmpty(data.resultMessage) ? data.resultMessage
                            : ApplicationInit.appContext
                            .getString(R.string.usergrade_favorite_del_fail));
                }
            } else {
                ToastUtil.showShort(!TextUtils.isEmpty(data.resultMessage) ? data.resultMessage
                        : ApplicationInit.appContext
                        .getString(R.string.usergrade_favorite_del_fail));
            }
        } else {
            ToastUtil.showResShort(R.string.network_error);
        }
    }

    /**
     * Removes the page-1 cache file, empties entries, drops the footer, refreshes the adapter, and
     * then shows the empty view.
     */
    private void getEntry(PageRequestTag tag) {

        ContentValues contentValues = buildQueryParams(1, 5);
        String cacheKey = netClient.buildCacheFilePath(RequestType.QT,
                1003, tag, contentValues,
                NdFavoriteData.class);

        File cacheFile = new File(cacheKey);
        if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
            cacheFile.delete();
        }
        if (entries != null) {
            entries.clear();
        }
        removeFooter(listView, footerView);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateEmptyState();
    }

    /**
     * The same params feed both the URL and the cache path, so each page number has its own cache
     * key. Example: (2, 5) gives resType 5, pi 2, ps 20; every caller passes 5 as scene.
     */
    private ContentValues buildQueryParams(int pageIndex, int scene) {
        ContentValues params = new ContentValues();
        params.put("resType", scene);
        params.put("pi", pageIndex);
        params.put("ps", 20);
        return params;
    }

}
