/*
 * Shows two tabs of ticket data: a single detail page and a paged list of entries. The detail page
 * fills a title, a linked URL line and two WebViews from NdMyTicketData; the list tab shows
 * NdMonthTicketData entries in a ListView. init builds the data, then the views, then selects tab
 * 0, and the tab listener calls refreshCurrentTab. That method serves any cached file at once and
 * goes to the network when there is no cache or it has expired. Every response comes back through
 * TicketCallback into onDataLoaded and onRefreshComplete, which branch on id 1006 or 1007;
 * pagination, entries and loadTask are shared by pull-to-refresh, the scroll listener and the
 * callback.
 */
package com.cloud.reader.zone.personal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.personal.adapter.TicketAdapter;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.BaseNdData.Pagination;
import com.obnoren.protocol.binary.NdMonthTicketData;
import com.obnoren.protocol.binary.NdMonthTicketData.Entry;
import com.obnoren.protocol.binary.NdMyTicketData;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.adapter.impl.TitleBarTabFactory;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * activity and netClient are not declared here, so they come from PersonalPage; every request and
 * view inflation below goes through them.
 */
public class TicketFragment extends PersonalPage {

    // 页面内容
    protected ViewGroup rootView;
    /**
     * Holds two tabs; the listener maps position 0 to tabIndex 1 and position 1 to tabIndex 4.
     */
    private TabBar<Object> tabs;
    // 1：我的月票，4：月票列表
    private int tabIndex;

    // 第一个tab，我的月票
    private View myTicketPanel;
    private TextView titleView;
    private TextView urlView;
    /**
     * Both WebViews are built in code rather than from the layout, so onDestroy detaches and
     * destroys them itself.
     */
    private WebView contentWebView;
    private WebView footerWebView;
    /**
     * Stays hidden until a successful 1006 result, and is hidden again whenever that request
     * fails.
     */
    private ScrollView moreScroll;
    private MultipleRefreshLayout myTicketRefresh;

    // 第四个tab，可用的月票
    private View monthPanel;
    private ListView monthList;
    private MultipleRefreshLayout monthRefresh;

    // 数据
    private TicketAdapter entryAdapter;
    /**
     * The list the adapter shows, handed to entryAdapter in initData; onDataLoaded appends each
     * page here and then calls notifyDataSetChanged.
     */
    private ArrayList<Entry> entries;

    // 页码
    private Pagination pagination;
    /**
     * Footer added to the month list while pageIndex is below pageNum and removed once the last
     * page arrives.
     */
    private View overflowView;

    private NdMyTicketData myTicketData;
    private NdMonthTicketData monthTicketData;

    /**
     * refreshCurrentTab flips this with compareAndSet, so the loading view and the
     * cached-then-network load for the list tab run only when the flag is still false.
     */
    private final AtomicBoolean monthLoading = new AtomicBoolean(false);
    /**
     * One shared tag, given to the adapter and to ImageProtocol, so the list's image requests can
     * be paused and resumed as a group while scrolling.
     */
    private final Object scrollTag = new Object();
    /**
     * When true, the next successful 1007 result clears the accumulated entries and reattaches the
     * adapter; it is set by pull-to-refresh or by an expired cache.
     */
    private boolean monthReload;
    /**
     * True while a 1006 network request is pending; onDataLoaded and onRefreshComplete set it back
     * to false.
     */
    private boolean myTicketLoading;

    /**
     * Handle of the latest list request; the scroll listener asks for another page only when this
     * is null or done.
     */
    private Future<?> loadTask;

    /**
     * initData and initViews must both run before selectTab, because selecting tab 0 calls
     * refreshCurrentTab, which needs the panels, the callbacks and the pagination.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);

        initData();
        initViews();

        if (tabs != null) {
            tabs.selectTab(0, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState){
    	 super.onRestoreState(savedInstanceState);
     }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (monthList != null && overflowView != null) {
            if (monthList.indexOfChild(overflowView) > 0) {
                monthList.removeView(overflowView);
                overflowView = null;
            }
        }

        // Each WebView is removed from its parent before destroy is called, and the field is then
        // nulled so no later callback loads HTML into it.
        if (rootView != null && contentWebView != null) {
            if (contentWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentWebView.getParent()).removeView(contentWebView);
            }
            contentWebView.destroy();
            contentWebView = null;
        }

        if (rootView != null && footerWebView != null) {
            if (footerWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) footerWebView.getParent()).removeView(footerWebView);
            }
            footerWebView.destroy();
            footerWebView = null;
        }

        // Interrupts a list request still in flight so its callback does not arrive after the
        // fragment is gone.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    // ///////////////////////////////////////////////////////////////////////
    // 业务初始化
    // ///////////////////////////////////////////////////////////////////////
    private void initData() {
        myTicketData = null;
        monthTicketData = null;

        myTicketCallback = new TicketCallback<NdMyTicketData>();
        monthTicketCallback = new TicketCallback<NdMonthTicketData>();

        myTicketLoading = false;

        // Page numbering starts at 1; a value of 1 is also what lets the list requests use the
        // cache file.
        pagination = new Pagination();
        pagination.pageIndex = 1;

        entries = new ArrayList<Entry>();
        entryAdapter = new TicketAdapter(activity, scrollTag);
        entryAdapter.setEntries(entries);

        monthReload = false;
    }

    // ///////////////////////////////////////////////////////////////////////
    // UI初始化
    // ///////////////////////////////////////////////////////////////////////
    private void initViews() {
        rootView = (ViewGroup) View.inflate(activity, R.layout.usergrade_type_3, null);

        View shopBtn = rootView.findViewById(R.id.overflow);
        shopBtn.setVisibility(View.GONE);

        LinearTabStrip tabStrip = (LinearTabStrip) rootView.findViewById(R.id.tab_strip);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        tabStrip.setDividerDrawable(activity.getResources().getDrawable(R.drawable.shop_title_divider));
        tabStrip.setDividerPadding(activity.getResources().getDimensionPixelOffset(
                R.dimen.item_shop_title_divider_padding));
        tabs = TabBar.create(tabStrip);

        List<String> titles = new ArrayList<String>();
        titles.add(activity.getString(R.string.usergrade_ticket_first));
        titles.add(activity.getString(R.string.usergrade_ticket_forth));
        // Titles are matched to tabs by order, so the first string labels tab 0 and the second
        // labels tab 1.
        tabs.setTabViewFactory(new TitleBarTabFactory(titles, true, true));

        TabBar.Tab tab1 = tabs.createTab();
        tabs.addTab(tab1);
        TabBar.Tab tab2 = tabs.createTab();
        tabs.addTab(tab2);

        TabSwitchListener tabSwitchListener = new TabSwitchListener();
        tabs.setTabListener(tabSwitchListener);

        myTicketPanel = rootView.findViewById(R.id.panel_first);
        myTicketPanel.setVisibility(View.INVISIBLE);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        urlView = (TextView) rootView.findViewById(R.id.url);

        myTicketRefresh = (MultipleRefreshLayout) rootView.findViewById(R.id.rg_first);
        // Pull-to-refresh on the detail tab always goes to the network, passing the same cache
        // path that refreshCurrentTab reads from.
        myTicketRefresh.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myTicketLoading = true;
                String url = PersonalUtils.buildContentUrl(1006, null);
                String filePath = netClient.buildCacheFilePath(RequestType.QT,
                        1006, null, null, NdMyTicketData.class);
                netClient.requestAsync(RequestType.QT, 1006, url,
                        NdMyTicketData.class, null, filePath, myTicketCallback, true);
            }
        });

        // One LayoutParams object serves both WebViews: full width, with height wrapping the
        // loaded HTML.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        contentWebView = new WebView(activity);
        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.panel_content);
        contentLayout.addView(contentWebView, webParams);
        setupWebView(contentWebView);

        footerWebView = new WebView(activity);
        LinearLayout footerLayout = (LinearLayout) rootView.findViewById(R.id.panel_footer);
        footerLayout.addView(footerWebView, webParams);
        setupWebView(footerWebView);

        moreScroll = (ScrollView) rootView.findViewById(R.id.sv_more);
        moreScroll.setVisibility(View.GONE);

        monthPanel = rootView.findViewById(R.id.panel_forth);
        monthPanel.setVisibility(View.INVISIBLE);

        monthList = (ListView) rootView.findViewById(R.id.lv_forth);
        monthList.setOnScrollListener(scrollListener);
        monthList.setOnItemClickListener(itemClickListener);
        monthList.setFooterDividersEnabled(true);

        // Inflated once here and reused; addFooter and removeFooter attach and detach this same
        // view as pages run out.
        overflowView = View.inflate(activity, R.layout.item_shop_list_over_flow, null);

        monthRefresh = (MultipleRefreshLayout) rootView.findViewById(R.id.rg_forth);
        monthRefresh.setEmptyImage(R.drawable.empty_ic_ticket);
        monthRefresh.setEmptyText(R.string.empty_text_ticket);
        // A pull refresh cancels any pending page request, starts again at page 1 and sets
        // monthReload so the callback replaces the old entries instead of appending to them.
        monthRefresh.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loadTask != null && !loadTask.isDone()) {
                    loadTask.cancel(true);
                    loadTask = null;
                }

                pagination = new Pagination();
                pagination.pageIndex = 1;

                monthReload = true;

                ContentValues params = buildPageParams(pagination.pageIndex);
                String url = PersonalUtils.buildContentUrl(1007, params);
                String filePath = netClient.buildCacheFilePath(RequestType.QT,
                        1007, null, params, NdMonthTicketData.class);
                loadTask = netClient.requestAsync(RequestType.QT,
                        1007, url, NdMonthTicketData.class, null,
                        pagination.pageIndex == 1 ? filePath : null, monthTicketCallback, true);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {
        if (webView != null) {
            AppUtils.setLayerType(webView, View.LAYER_TYPE_SOFTWARE);

            webView.setBackgroundColor(ApplicationInit.appContext.getResources().getColor(
                    R.color.window_background));
            webView.setHorizontalScrollBarEnabled(false);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setFocusable(true);
            webView.requestFocus();

            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setJavaScriptEnabled(true);
        }
    }

    /**
     * Translates tab positions into the tabIndex codes that refreshCurrentTab switches on;
     * unselect, reselect and disable events do nothing.
     */
    private class TabSwitchListener implements TabBar.TabListener<Object> {
        @Override
        public void onTabSelected(TabBar.Tab tab, boolean isVisibleChanged, Object state) {
            switch (tab.getIndex()) {
            case 0:
                tabIndex = 1;
                refreshCurrentTab();
                break;
            case 1:
                tabIndex = 4;
                // Clears the previous list response before showing the list tab again.
                monthTicketData = null;
                refreshCurrentTab();
                break;
            default:
                break;
            }
        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean isVisibleChanged, Object state) {
        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean isVisibleChanged, Object state) {
        }

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean isVisibleChanged, Object state) {
        }
    }

    /**
     * Hides both panels first so exactly one is visible for tabIndex 1 or 4 and none for any other
     * value.
     */
    private void refreshCurrentTab() {
        myTicketPanel.setVisibility(View.INVISIBLE);
        monthPanel.setVisibility(View.INVISIBLE);

        switch (tabIndex) {
        case 1:
            myTicketPanel.setVisibility(View.VISIBLE);
            // The detail tab loads only while myTicketData is null, so switching back after a
            // result shows the existing content without another request.
            if (myTicketData == null) {
                if (myTicketRefresh != null) {
                    myTicketRefresh.showLoadingView();
                }

                String filePath = netClient.buildCacheFilePath(RequestType.QT,
                        1006, null, null, NdMyTicketData.class);
                // Cached data is pushed through the normal callback at once. For example, if a
                // cached file exists but isExpired reports true, the stale page is drawn first and
                // the network request below then replaces it.
                NdMyTicketData oldData = netClient.loadFromFile(RequestType.QT, NdMyTicketData.class, filePath);
                if (myTicketCallback != null && oldData != null) {
                    myTicketCallback.onResult(1006, oldData, null);
                }

                myTicketLoading = netClient.isExpired(filePath);
                if (oldData == null || myTicketLoading) {
                    String url = PersonalUtils.buildContentUrl(1006, null);
                    netClient.requestAsync(RequestType.QT, 1006, url,
                            NdMyTicketData.class, null, filePath, myTicketCallback, true);
                }
            }
            break;
        case 4:
        	monthPanel.setVisibility(View.VISIBLE);
        	// The load block runs only when monthLoading was false and is now set to true.
        	if (monthLoading.compareAndSet(false, true)) {
                if (monthRefresh != null) {
                    monthRefresh.showLoadingView();
                }

                // Builds the query for the current page index, which is 1 on a first visit, so the
                // cache file for page 1 is what gets read.
                ContentValues params = buildPageParams(pagination.pageIndex);
                String filePath = netClient.buildCacheFilePath(RequestType.QT,
                		1007, null, params, NdMonthTicketData.class);
                NdMonthTicketData oldData = netClient.loadFromFile(RequestType.QT, NdMonthTicketData.class, filePath);
                if (monthTicketCallback != null && oldData != null) {
                    monthTicketCallback.onResult(1007, oldData, null);
                }

                monthReload = netClient.isExpired(filePath);
                if (oldData == null || monthReload) {
                    String url = PersonalUtils.buildContentUrl(1007, params);
                    loadTask = netClient.requestAsync(RequestType.QT,
                    		1007, url, NdMonthTicketData.class, null,
                            pagination.pageIndex == 1 ? filePath : null, monthTicketCallback, true);
                }
            }
            break;
        default:
            break;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // 网络请求回调，数据加载完毕
    // ///////////////////////////////////////////////////////////////////////
    private class TicketCallback<T extends BaseNdData> implements
            com.cloud.reader.common.net.ResultCallback<T> {
        /**
         * A progress report is handled like a failure: the refresh spinner stops and the error
         * view for that id is shown, which for 1007 also steps the pagination back.
         */
        @Override
        public void onProgress(int rspId, int progress, RequestParams params) {
            onRefreshComplete(rspId);
            showLoadError(rspId);
        }

        /**
         * The data is applied before the refresh state is closed, so onDataLoaded still sees
         * monthReload as it was set for this request.
         */
        @Override
        public void onResult(int rspId, T data, RequestParams params) {
            onDataLoaded(rspId, data);
            onRefreshComplete(rspId);
        }
    }

    /**
     * For 1006, a successful result fills the header, the link line and both WebViews; the wrong
     * type, null or a non-success state shows the error view. Either way myTicketLoading is
     * cleared.
     */
    private void onDataLoaded(int rspId, BaseNdData rspData) {
        switch (rspId) {
        case 1006:
            if (rspData != null && rspData instanceof NdMyTicketData) {
                myTicketData = (NdMyTicketData) rspData;

                if (myTicketData.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                    if (myTicketRefresh != null) {
                        myTicketRefresh.hideLoading();
                        myTicketRefresh.hideError();
                    }

                    if (moreScroll != null) {
                        moreScroll.setVisibility(View.VISIBLE);
                    }

                    if (myTicketData.head != null) {
                        if (titleView != null) {
                            titleView.setText(myTicketData.head.title);
                        }

                        if("MI 1SC".equals(Build.MODEL)){
                        	urlView.setSingleLine(false);
                        }
                        urlView.setMovementMethod(LinkMovementMethod.getInstance());
                        // LinkMovementMethod is needed for the spans built by HtmlUtils.fromHtml
                        // to respond to taps; the taps go to linkClickListener.
                        urlView.setText(HtmlUtils.fromHtml(myTicketData.head.url, null, linkClickListener));
                    }

                    if (contentWebView != null) {
                        // The HTML string is loaded with an empty base URL, as text/html in UTF-8.
                        contentWebView.loadDataWithBaseURL("", myTicketData.content, "text/html", "utf-8", "");
                    }

                    if (footerWebView != null) {
                        footerWebView.loadDataWithBaseURL("", myTicketData.footer, "text/html", "utf-8", "");
                    }
                } else {
                    showLoadError(1006);
                }
            } else {
                showLoadError(1006);
            }
            myTicketLoading = false;
            break;
        // For 1007, a success with a non-empty list merges the page into entries; an empty list or
        // null data falls to showMonthEmpty, and a non-success state falls to showLoadError.
        case 1007:
            if (rspData != null && rspData instanceof NdMonthTicketData) {
            	monthTicketData = (NdMonthTicketData) rspData;

                if (monthTicketData.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                	
                	  if (monthTicketData.entryList != null
                              && !monthTicketData.entryList.isEmpty()) {
                	
                    if (monthRefresh != null) {
                        monthRefresh.hideLoading();
                        monthRefresh.hideEmpty();
                        monthRefresh.hideError();
                    }

                    
                        // Page info from the response updates pageNum and related fields, which
                        // the footer check below and onScroll both read.
                        pagination.setPageInfo(monthTicketData.pageInfo);
                        if (entries != null) {
                            if (monthReload) {
                            	entries.clear();
                            }

                            // Drops incoming entries that equal ones already shown. For example,
                            // if page 2 brings 20 entries and 3 of them equal entries already
                            // listed, only 17 are appended.
                            if (!entries.isEmpty()) {
                                List<Entry> sameList = new ArrayList<Entry>();
                                for (Entry entry : monthTicketData.entryList) {
                                    if (entry != null && entries.contains(entry)) {
                                        sameList.add(entry);
                                    }
                                }
                                // Matches are gathered into sameList and removed afterwards, so
                                // the response list is never changed while the loop is iterating
                                // it.
                                monthTicketData.entryList.removeAll(sameList);
                            }
                            entries.addAll(monthTicketData.entryList);
                        }

                        if (pagination != null) {
                            // For example, pageIndex 1 with pageNum 3 keeps the footer, while
                            // pageIndex 3 with pageNum 3 removes it.
                            if (pagination.pageIndex < pagination.pageNum) {
                                addFooter(monthList, overflowView);
                            } else {
                                removeFooter(monthList, overflowView);
                            }
                        }

                        // On a reload the adapter is set again so the list restarts from the
                        // cleared and refilled entries.
                        if (monthReload && monthList != null && entryAdapter != null) {
                            monthList.setAdapter(entryAdapter);
                        }

                        // The adapter is attached the first time entries become non-empty, so an
                        // empty list is never bound.
                        if (monthList != null && monthList.getAdapter() == null
                                && entryAdapter != null && !entryAdapter.isEmpty()) {
                            monthList.setAdapter(entryAdapter);
                        }

                        if (entryAdapter != null) {
                            entryAdapter.notifyDataSetChanged();
                        }
                    } else {
                        showMonthEmpty(1007);
                    }
                } else {
                    showLoadError(1007);
                }
            } else {
                showMonthEmpty(1007);
            }
            // Both are reset whatever the outcome, so a later scroll may request the next page and
            // the next result appends instead of replacing.
            monthReload = false;
            loadTask = null;
            break;
        default:
            break;
        }
    }

    /**
     * Stops the pull-to-refresh spinner for the matching tab and clears that tab's loading flag.
     */
    private void onRefreshComplete(int rspId) {
        switch (rspId) {
        case 1006:
            if (myTicketRefresh != null && myTicketRefresh.isRefreshing()) {
                myTicketRefresh.stopRefreshing();
            }
            myTicketLoading = false;
            break;
            case 1007:	
        	if(monthRefresh != null && monthRefresh.isRefreshing()){
        		monthRefresh.stopRefreshing();
        	}
        	monthReload = false;
        	break;
        	default:
        		break;
        }
    }

    /**
     * Shows the empty view only when nothing has been collected yet, so an empty later page leaves
     * the entries already shown in place.
     */
    private void showMonthEmpty(int rspId) {
        switch (rspId) {
        case 1007:
            if (monthRefresh != null) {
                monthRefresh.hideLoading();
            }

            if ((entries == null || entries.isEmpty()) && monthRefresh != null) {
                monthRefresh.showEmpty();
                monthRefresh.hideError();
            }
            break;
        default:
            break;
        }
    }

    /**
     * For 1006 the content scroll is hidden behind the error view. For 1007, onScroll raised
     * pageIndex before sending its request, and stepBack is applied here before the error is
     * shown.
     */
    private void showLoadError(int rspId) {
        switch (rspId) {
        case 1006:
            if (moreScroll != null) {
                moreScroll.setVisibility(View.GONE);
            }

            if (myTicketRefresh != null) {
                myTicketRefresh.hideLoading();
                myTicketRefresh.showError();
            }
            break;
        case 1007:
            if (pagination != null) {
                pagination.stepBack();
            }
            if (monthRefresh != null) {
                monthRefresh.hideLoading();
                monthRefresh.hideEmpty();
                monthRefresh.showError();
            }
            break;
        default:
            break;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // 加载更多
    // ///////////////////////////////////////////////////////////////////////
    private OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                ImageProtocol.getInstance().pauseRequests(scrollTag);
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                ImageProtocol.getInstance().pauseRequests(scrollTag);
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                ImageProtocol.getInstance().resumeRequests(scrollTag);
                break;
            default:
                break;
            }
        }

        // Asks for the next page only when the list has items, no request is pending, more pages
        // remain and the visible range reaches the count from adjustPosition. For example, with
        // pageIndex 1 of pageNum 3, reaching that point sends a request for page 2.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (totalItemCount > 0) {
                if (loadTask == null || loadTask.isDone()) {
                    if (pagination != null) {
                        if (pagination.pageIndex < pagination.pageNum) {
                            if ((firstVisibleItem + visibleItemCount) >= adjustPosition(totalItemCount, monthList,
                                    overflowView)) {
                                pagination.pageIndex++;
                                ContentValues params = buildPageParams(pagination.pageIndex);
                                String url = PersonalUtils.buildContentUrl(1007, params);
                                // Storing the task blocks further scroll events from requesting
                                // again until onDataLoaded sets loadTask back to null or the task
                                // finishes.
                                loadTask = netClient.requestAsync(RequestType.QT,
                                		1007, url, NdMonthTicketData.class,
                                        null, null, monthTicketCallback, true);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Both are created in initData and passed to every request and cache replay for their ids.
     */
    private TicketCallback<NdMyTicketData> myTicketCallback;
    private TicketCallback<NdMonthTicketData> monthTicketCallback;
    /**
     * Links in the header line built from myTicketData.head.url are opened with
     * AppUtils.openInBookShop.
     */
    private LinkSpan.LinkClickListener linkClickListener = new LinkSpan.LinkClickListener() {
        @Override
        public void onLinkClick(View view, String url) {
            AppUtils.openInBookShop(activity, url);
        }
    };

    /**
     * The entry comes from the row's TicketViewHolder tag; rows without such a tag, such as the
     * footer, and holders without an entry are ignored.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof TicketAdapter.TicketViewHolder) {
                TicketAdapter.TicketViewHolder holder = (TicketAdapter.TicketViewHolder) tag;
                if (holder != null && holder.entry != null) {
                	AppUtils.openInBookShop(activity, holder.entry.actionUrl);
                }
            }
        }
    };

    // ///////////////////////////////////////////////////////////////////////
    // 加载参数构造
    // ///////////////////////////////////////////////////////////////////////
    private ContentValues buildPageParams(int pageIndex) {
        ContentValues values = new ContentValues();
        values.put("pi", pageIndex);
        values.put("ps", 20);
        return values;
    }
}
