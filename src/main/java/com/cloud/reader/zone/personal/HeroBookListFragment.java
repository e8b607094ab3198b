/*
 * Shows a paged list of ranked book entries fetched with request code 1005, 20 entries per page.
 * init builds the data and views, then sends the first request with a disk cache key.
 * Pull-to-refresh restarts from page 1, and scrolling near the end requests the next page. Every
 * response goes to dataCallback, which fills the shared entries list behind the adapter and
 * toggles the footer and the empty and error views. loadTask and refreshing are shared by these
 * paths: a pending task blocks further page loads, and refreshing decides whether a result
 * replaces or extends the list.
 */
package com.cloud.reader.zone.personal;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.personal.adapter.BookTopAdapter;
import com.cloud.reader.zone.personal.adapter.BookTopAdapter.BookTopViewHolder;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.BaseNdData.Pagination;
import com.obnoren.protocol.binary.NdBookTopData;
import com.obnoren.protocol.binary.NdBookTopData.Entry;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.Future;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class HeroBookListFragment extends PersonalPage {

    private MultipleRefreshLayout refreshLayout;

    private TextView titleView;

    private ListView listView;

    private View footerView;

    protected View rootView;

    private BookTopAdapter adapter;

    /**
     * Holds the page index sent as "pi". init and onRefresh reset it to 1, and onScroll increments
     * it before each next-page request.
     */
    private Pagination pagination;

    /**
     * The same instance is handed to the adapter in initData, so it is changed in place rather
     * than replaced, and notifyDataSetChanged redraws it.
     */
    private ArrayList<Entry> entries;

    private NdBookTopData topData;

    /**
     * Non-null while a request is pending. onScroll skips new page loads until it is done, and
     * onResult clears it.
     */
    private Future<?> loadTask;

    /**
     * True only from onRefresh until the next callback finishes. It makes onResult clear old
     * entries and reattach the adapter, and stops showLoadFailed from stepping pagination back.
     */
    private boolean refreshing;

    /**
     * Passed to the adapter and to the image pause and resume calls, so scrolling can throttle
     * this list's image requests.
     */
    private final Object requestTag = new Object();

    @Override
    protected void init(Bundle savedInsanceState) {
        super.init(savedInsanceState);
        initData();
        initViews();
        // Without netClient no request is made and the inflated views stay as they are.
        if (netClient != null) {

            if (refreshLayout != null) {
                refreshLayout.showLoadingView();
            }

            ContentValues parms = createParams(pagination.pageIndex);

            // The cache key and the URL come from the same params, pi=1 and ps=20, so the first
            // page can be served from disk.
            String diskCacheKey = netClient.buildCacheFilePath(RequestType.QT,
                    1005, null, parms, NdBookTopData.class);
            String url = PersonalUtils.buildContentUrl(1005, parms);
            loadTask = netClient.requestAsync(RequestType.QT, 1005, url,
                    NdBookTopData.class, null, diskCacheKey, dataCallback, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreState(Bundle state) {
        super.onRestoreState(state);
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
        // A request still in flight is cancelled with interruption before the page is torn down,
        // so dataCallback is not left running against destroyed views.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        topData = null;
        pagination = new Pagination();
        pagination.pageIndex = 1;
        entries = new ArrayList<Entry>();
        adapter = new BookTopAdapter(activity, requestTag);
        adapter.setEntries(entries);
        refreshing = false;
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        rootView = View.inflate(activity, R.layout.usergrade_type_2, null);
        refreshLayout = (MultipleRefreshLayout) rootView.findViewById(R.id.refreshGroup);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setEmptyImage(R.drawable.empty_ic_hero);
        refreshLayout.setEmptyText(R.string.empty_text_hero);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        listView = (ListView) rootView.findViewById(R.id.lv_more);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setFooterDividersEnabled(true);
        footerView = View.inflate(activity, R.layout.item_shop_list_over_flow, null);
    }

    /**
     * Only shows the empty view when nothing has been loaded. If earlier pages exist, it just
     * hides the loading indicator and keeps them on screen.
     */
    private void showEmptyState() {

        if (refreshLayout != null) {
            refreshLayout.hideLoading();
        }

        if (entries == null || entries.isEmpty()) {

            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }

            if (refreshLayout != null) {
                refreshLayout.hideError();
                refreshLayout.showEmpty();
            }
        }
    }

    /**
     * Calls stepBack on pagination only outside a refresh, because a refresh has already reset it
     * to page 1.
     */
    private void showLoadFailed() {

        if (!refreshing && pagination != null) {
            pagination.stepBack();
        }

        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }

        if (refreshLayout != null) {
            refreshLayout.hideLoading();
            refreshLayout.hideEmpty();
            refreshLayout.showError();
        }
    }

    /**
     * Builds the shared query: page 3 gives pi=3 and ps=20.
     */
    private ContentValues createParams(int pageIndex) {
        ContentValues parms = new ContentValues();
        parms.put("pi", Integer.valueOf(pageIndex));
        parms.put("ps", Integer.valueOf(20));
        return parms;
    }

    private RefreshLayout.OnRefreshListener refreshListener = new RefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Cancels any pending load, such as a next-page request, so its result cannot be mixed
            // into the refreshed list.
            if (loadTask != null && !loadTask.isDone()) {
                loadTask.cancel(true);
                loadTask = null;
            }
            pagination = new Pagination();
            pagination.pageIndex = 1;
            refreshing = true;

            ContentValues parms = createParams(pagination.pageIndex);
            String url = PersonalUtils.buildContentUrl(1005, parms);
            String diskCacheKey = null;
            // This test always passes here because pageIndex was just set to 1, so a refresh
            // always carries a cache key.
            if (pagination.pageIndex == 1) {
                diskCacheKey = netClient.buildCacheFilePath(RequestType.QT,
                        1005, null, parms, NdBookTopData.class);
            }
            loadTask = netClient.requestAsync(RequestType.QT, 1005, url,
                    NdBookTopData.class, null, diskCacheKey, dataCallback, true);
        }
    };

    private ResultCallback<NdBookTopData> dataCallback = new ResultCallback<NdBookTopData>() {

        // A progress notification is handled like a failure: it stops the refresh spinner, shows
        // the error view and ends refresh mode.
        @Override
        public void onProgress(int tag, int current, RequestParams params) {
            if (refreshLayout != null) {
                refreshLayout.stopRefreshing();
            }
            showLoadFailed();
            refreshing = false;
        }

        @Override
        public void onResult(int tag, final NdBookTopData data, RequestParams params) {
            if (refreshLayout != null) {
                refreshLayout.stopRefreshing();
            }
            // A null result or a different tag counts as a failure, and so does a result state
            // other than success.
            if (tag == 1005 && data != null) {
                topData = data;
                if (topData.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                    if (topData.entryList != null && !topData.entryList.isEmpty()) {
                        if (refreshLayout != null) {
                            refreshLayout.hideLoading();
                            refreshLayout.hideEmpty();
                            refreshLayout.hideError();
                        }
                        // pagination takes the response page info before the footer check below
                        // compares pageIndex with pageNum.
                        pagination.setPageInfo(topData.pageInfo);
                        if (topData.pageInfo != null && titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setText(String
                                    .format(ApplicationInit.appContext
                                            .getString(R.string.usergrade_hero_title),
                                            topData.pageInfo.recordNum));
                        }
                        if (entries != null) {

                            // On a refresh the old rows are dropped first, so page 1 replaces the
                            // list instead of being appended.
                            if (refreshing) {
                                entries.clear();
                            }

                            // Removes incoming entries already present (matched with contains, so
                            // by Entry equality) so overlapping pages do not duplicate rows; this
                            // changes topData.entryList itself.
                            if (!entries.isEmpty()) {
                                ArrayList<Entry> matchEntries = new ArrayList<Entry>();
                                for (Entry entry : topData.entryList) {
                                    if (entry != null && entries.contains(entry)) {
                                        matchEntries.add(entry);
                                    }
                                }
                                topData.entryList.removeAll(matchEntries);
                            }

                            entries.addAll(topData.entryList);
                        }
                        if (pagination != null) {
                            // The footer shows while more pages remain: with pageIndex 2 and
                            // pageNum 5 it is added, and with 5 of 5 it is removed.
                            if (pagination.pageIndex < pagination.pageNum) {
                                addFooter(listView, footerView);
                            } else {
                                removeFooter(listView, footerView);
                            }
                        }
                        // After a refresh the adapter is set again, which also resets the list's
                        // scroll position.
                        if (refreshing && listView != null && adapter != null) {
                            listView.setAdapter(adapter);
                        }
                        // On the first successful load the list has no adapter yet, so one is
                        // attached once it has rows.
                        if (listView != null && listView.getAdapter() == null && adapter != null
                                && !adapter.isEmpty()) {
                            listView.setAdapter(adapter);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        showEmptyState();
                    }
                } else {
                    showLoadFailed();
                }
            } else {
                showLoadFailed();
            }
            // Runs on every path, so the next scroll or refresh starts with a clear request state.
            refreshing = false;
            loadTask = null;
        }
    };

    private OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Image requests are paused during touch scrolling and flinging and resumed when the
            // list settles.
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    ImageProtocol.getInstance().resumeRequests(requestTag);
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    ImageProtocol.getInstance().pauseRequests(requestTag);
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    ImageProtocol.getInstance().pauseRequests(requestTag);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

            if (totalItemCount > 0) {

                // A load already in progress blocks another page request, so the same page is not
                // fetched twice.
                if (loadTask != null && !loadTask.isDone()) {
                    return;
                }

                if (pagination != null && pagination.pageIndex < pagination.pageNum) {
                    // Loads more when the last visible row reaches the adjusted total: with
                    // firstVisibleItem 10, visibleItemCount 10 and an adjusted total of 20, page
                    // pageIndex+1 is requested.
                    if (firstVisibleItem + visibleItemCount >= adjustPosition(totalItemCount,
                            listView,
                            footerView)) {

                        pagination.pageIndex++;
                        ContentValues parms = createParams(pagination.pageIndex);
                        String url = PersonalUtils.buildContentUrl(1005,
                                parms);

                        // Later pages are sent without a disk cache key, so only page 1 is cached.
                        loadTask = netClient.requestAsync(RequestType.QT,
                                1005, url, NdBookTopData.class, null,
                                null,
                                dataCallback, true);
                    }
                }
            }
        }
    };

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object tag = view.getTag();
            // Only rows whose view tag is a BookTopViewHolder with an entry open in the book shop;
            // clicks on the footer or other views are ignored.
            if (tag != null && tag instanceof BookTopViewHolder) {
                BookTopViewHolder holder = (BookTopViewHolder) tag;
                if (holder != null && holder.entry != null) {
                    AppUtils.openInBookShop(activity, holder.entry.actionUrl);
                }
            }
        }
    };
}
