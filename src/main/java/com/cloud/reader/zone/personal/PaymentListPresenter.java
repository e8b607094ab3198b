/*
 * Loads a paged list of payment records with request code 1004 and shows it in a list with a
 * title, a footer, and empty, loading and error states. The constructor takes the activity and
 * network client from the host, wraps the `entries` list in an adapter, and looks up the views.
 * The first page is requested by `loadFirstPage` (at most once) or by pull-to-refresh, and later
 * pages by the scroll listener. Every result goes through `requestCallback`, which shares
 * `pagination`, `isRefreshing` and `pendingRequest` with these listeners. `cmReadMode` picks the
 * view ids, the URL builder and part of the cache key.
 */
package com.cloud.reader.zone.personal;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.personal.adapter.PaymentAdapter;
import com.toutiao.reader.R;
import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.NdPaymentData;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class PaymentListPresenter {

	private Activity activity;

	private NdDataHandler requestSender;

	private PersonalPage host;

	/**
	 * 根节点layout
	 */
	private View rootView;

	/**
	 * 空、加载、错误控制
	 */
	private MultipleRefreshLayout refreshLayout;

	/** 标题 */
	private TextView titleView;

	/**
	 * 
	 * 列表
	 */
	private ListView listView;

	/**
	 * footer
	 */
	private View footerView;

	/**
	 * 是否已发起首次请求
	 */
	private final AtomicBoolean requestStarted = new AtomicBoolean(false);

	// 数据

	/**
	 * 请求分页信息
	 */
	private BaseNdData.Pagination pagination;

	/** 获取的分页数据 */
	private NdPaymentData paymentData;

	/** 适配器的数据集合 */
	private ArrayList<NdPaymentData.Entry> entries;

	/**
	 * 列表适配器
	 */
	private PaymentAdapter adapter;

	/**
	 * 是否是下拉刷新，用于设置adapter或notify；请求新数据下拉刷新时为true；其它时为false；
	 */
	private boolean isRefreshing;

	/** 是否为CMRead模式 */
	private boolean cmReadMode;

	/** 正在请求的网络任务 */
	private Future<?> pendingRequest;

	/**
	 * `host` must already hold its activity and `netClient`, since `init` builds the adapter and
	 * inflates the footer with that activity.
	 */
	public PaymentListPresenter(PersonalPage host, View rootView, boolean cmReadMode) {
		this.host = host;
		this.rootView = rootView;
		this.cmReadMode = cmReadMode;
		this.activity = host.activity;
		this.requestSender = host.netClient;
		init();
	}

	private void init() {
		initData();
		initViews();
	}

	private void initData() {
		paymentData = null;
		// Paging restarts at page 1. Later pages are counted up from here by the scroll listener.
		pagination = new BaseNdData.Pagination();
		pagination.pageIndex = 1;

		entries = new ArrayList<NdPaymentData.Entry>();
		adapter = new PaymentAdapter(activity, cmReadMode);
		// The adapter keeps this same list, so later `clear`/`addAll` calls on `entries` only show
		// after `notifyDataSetChanged`.
		adapter.setEntries(entries);
		isRefreshing = false;
	}

	private void initViews() {
		// Each view id has a CMRead variant, so the same presenter can drive either layout in
		// `rootView`.
		refreshLayout = (MultipleRefreshLayout) rootView.findViewById(cmReadMode ? R.id.refreshGroupCMRead
				: R.id.refreshGroup);
		refreshLayout.setOnRefreshListener(refreshListener);
		refreshLayout.setEmptyImage(R.drawable.empty_ic_payment);
		refreshLayout.setEmptyText(R.string.empty_text_payment);

		titleView = (TextView) rootView.findViewById(cmReadMode ? R.id.tv_titleCMRead : R.id.tv_title);
		listView = (ListView) rootView.findViewById(cmReadMode ? R.id.lv_moreCMRead : R.id.lv_more);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setFooterDividersEnabled(true);

		// The footer is inflated once and reused. `host.addFooter`/`removeFooter` attach or detach
		// it as more pages remain or run out.
		footerView = View.inflate(activity, R.layout.item_shop_list_over_flow, null);
	}

	/**
	 * 控制为空或显示
	 */
	private void showEmpty() {
		if (refreshLayout != null) {
			refreshLayout.hideLoading();
		}
		// Only when the list holds nothing are the title hidden and the empty view shown. If
		// earlier pages exist, they stay visible.
		if (entries == null || entries.isEmpty()) {
			if (titleView != null) {
				titleView.setVisibility(View.GONE);
			}
			if (refreshLayout != null) {
				refreshLayout.showEmpty();
				refreshLayout.hideError();
			}
		}
	}

	private void showError() {
		// Called after a failed request, so `pagination` is stepped back before the error view
		// replaces the title and list.
		if (pagination != null) {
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

	private ContentValues buildParams(int page) {
		ContentValues values = new ContentValues();
		// For example, `buildParams(2)` gives pi=2 and ps=20, meaning page 2 with 20 records per
		// page.
		values.put("pi", page);
		values.put("ps", 20);
		return values;
	}
	
	
	private ContentValues addCmReadParam(ContentValues vals){
		// Works on a copy, so `values` used for the URL stays without `isCMRead`. The flag only
		// goes into the cache key, keeping the two modes' cached data apart.
		ContentValues values=new ContentValues(vals);
		values.put("isCMRead", cmReadMode);
		return values;
	}

	public void setVisibility(int visibility) {
		if (refreshLayout != null) {
			refreshLayout.setVisibility(visibility);
		}
	}

	/**
	 * 获取数据
	 */
	public void loadFirstPage() {
		// `compareAndSet` lets only the first call through. Later calls do nothing, even after the
		// request ends.
		if (requestStarted.compareAndSet(false, true)) {// 确保只有第一次加载页面时请求一次数据，防止重复加载
			if (refreshLayout != null) {
				refreshLayout.showLoadingView();
			}
			ContentValues values = buildParams(pagination.pageIndex);
			String cacheKey = requestSender.buildCacheFilePath(RequestType.QT, 1004, null,
					addCmReadParam(values), NdPaymentData.class);
			// Set before the request, so the result replaces `entries` and resets the adapter
			// instead of appending.
			isRefreshing = true;

			String url=cmReadMode?PersonalUtils.buildAccountUrl(1004, values):PersonalUtils.buildContentUrl(1004, values);
			pendingRequest = requestSender.requestAsync(RequestType.QT, 1004,url, NdPaymentData.class,
					null, cacheKey, requestCallback, true);
		}
	}

	public void cancelRequest() {
		// `pendingRequest` is not cleared here. The scroll and refresh checks rely on `isDone`
		// instead.
		if (pendingRequest != null && !pendingRequest.isDone()) {
			pendingRequest.cancel(true);
		}
	}

	/**
	 * 下拉刷新监听器
	 */
	private RefreshLayout.OnRefreshListener refreshListener = new RefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Cancelling first keeps a slower, older response from landing after the refreshed
			// page 1.
			if (pendingRequest != null && !pendingRequest.isDone()) {// 如果有正在请求的数据，取消
				pendingRequest.cancel(true);
				pendingRequest = null;
			}
			// A fresh `Pagination` drops the page count learned earlier. The next result sets it
			// again.
			pagination = new BaseNdData.Pagination();
			pagination.pageIndex = 1;
			isRefreshing = true;
			ContentValues values = buildParams(pagination.pageIndex);
			String url = cmReadMode ? PersonalUtils.buildAccountUrl(1004, values)
					: PersonalUtils.buildContentUrl(1004, values);
			String cacheKey = requestSender.buildCacheFilePath(RequestType.QT, 1004, null,
					addCmReadParam(values), NdPaymentData.class);
			// First page and refresh both pass a cache key, unlike the scroll loads below, which
			// pass null.
			pendingRequest = requestSender.requestAsync(RequestType.QT, 1004, url,
					NdPaymentData.class, null, cacheKey, requestCallback, true);
		}
	};

	/**
	 * 网络请求回调
	 */
	private ResultCallback<NdPaymentData> requestCallback = new ResultCallback<NdPaymentData>() {

		@Override
		public void onProgress(int reqCode, int progress, RequestParams reqParam) {
			if (refreshLayout != null && refreshLayout.isRefreshing()) {
				refreshLayout.stopRefreshing();
			}
			showError();

			isRefreshing = false;
		}

		@Override
		public void onResult(int action, NdPaymentData result, RequestParams params) {
			if (refreshLayout != null && refreshLayout.isRefreshing()) {
				refreshLayout.stopRefreshing();
			}

			// Any other action code, or a null result, is treated as a failure.
			if (action == 1004 && result != null) {
				paymentData = result;
				// The body is trusted only when `resultState` is 10000. Any other state shows the
				// error view.
				if (paymentData.resultState == 10000) {
					if (paymentData.entryList == null || paymentData.entryList.isEmpty()) {
						showEmpty();
					} else {
						if (refreshLayout != null) {
							refreshLayout.hideEmpty();
							refreshLayout.hideLoading();
							refreshLayout.hideError();
						}
						// 分页数据
						pagination.setPageInfo(paymentData.pageInfo);
						// The title shows `pageInfo.recordNum` formatted into the payment title
						// string, and stays as it was when `pageInfo` is null.
						if (paymentData.pageInfo != null && titleView != null) {
							titleView.setVisibility(View.VISIBLE);
							String str = String.format(ApplicationInit.appContext
									.getString(R.string.usergrade_payment_title), paymentData.pageInfo.recordNum);
							titleView.setText(str);
						}

						if (entries != null) {
							// A first-page or refresh result replaces the list. A scroll result
							// (`isRefreshing` false) is appended to it.
							if (isRefreshing) {
								entries.clear();
							}
							entries.addAll(paymentData.entryList);
						}

						if (pagination != null) {
							// For example, `pageIndex` 2 with `pageNum` 3 keeps the footer, while
							// 3 of 3 removes it.
							if (pagination.pageIndex < pagination.pageNum) {
								host.addFooter(listView, footerView);
							} else {
								host.removeFooter(listView, footerView);
							}
						}

						// After a refresh the adapter is set again, which also returns the list to
						// its top.
						if (isRefreshing && listView != null && adapter != null) {
							listView.setAdapter(adapter);
						}

						// Covers a result that arrives without `isRefreshing` while no adapter is
						// set yet.
						if (listView != null && listView.getAdapter() == null && adapter != null
								&& !adapter.isEmpty()) {
							listView.setAdapter(adapter);
						}

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					showError();
				}

			} else {
				showError();
			}

			// Both flags are reset on every path, which lets the next scroll load start.
			isRefreshing = false;
			pendingRequest = null;
		}
	};

	/**
	 * 滚动监听器
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// A next page is asked for only when items exist, no request is running, and
			// `pageIndex` is still below `pageNum`.
			if (totalItemCount > 0 && (pendingRequest == null || pendingRequest.isDone()) && pagination != null
					&& pagination.pageIndex < pagination.pageNum) {
				int pos = firstVisibleItem + visibleItemCount;
				// `pos` is one past the last visible row. Loading starts once it reaches the total
				// as adjusted by the host for the footer.
				if (pos >= host.adjustPosition(totalItemCount, listView, footerView)) {
					String url = null;
					if (cmReadMode) {
						// `pageIndex` is raised before the URL is built, so with `pageIndex` 1
						// this asks for page 2. A failure steps it back in `showError`.
						url = PersonalUtils.buildAccountUrl(1004,
								buildParams(++pagination.pageIndex));
					} else {
						url = PersonalUtils.buildContentUrl(1004,
								buildParams(++pagination.pageIndex));
					}
					// Storing the future makes further `onScroll` calls skip until this request is
					// done.
					pendingRequest = requestSender.requestAsync(RequestType.QT, 1004, url,
							NdPaymentData.class, null, null, requestCallback, true);
				}
			}
		}
	};

	/**
	 * 列表项点击
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object object = view.getTag();
			// The clicked row's tag must be the adapter's view holder. Other rows, such as the
			// footer, are ignored.
			if (object != null && object instanceof PaymentAdapter.PaymentViewHolder) {
				PaymentAdapter.PaymentViewHolder holder = (PaymentAdapter.PaymentViewHolder) object;
				if (holder != null && holder.entry != null) {
					// Opens the entry's `actionUrl` through the shared book-shop helper.
					AppUtils.openInBookShop(activity, holder.entry.actionUrl);
				}
			}

		}
	};
}
