/*
 * Shows a paged list of message entries, each with sender and receiver ids, content and an unread
 * count, inside a pull-to-refresh layout, fetched with request 1013. The first load, a pull
 * refresh and the two user events each ask for page 1 with a cache file. Scrolling to the end asks
 * for the next page, and every one of these responses goes to retractListener, which merges
 * entries into the entryList that the adapter draws from. The fields future, pageInfo and
 * isOverdue are shared by all these paths. An unfinished future blocks paging, and isOverdue marks
 * a reload that replaces the list. A tap opens a detail screen whose result patches the list; a
 * long press offers deleting one entry or clearing all of them.
 */
package com.cloud.reader.bookshop;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.cloud.logging.Logger;
import com.cloud.reader.bookshelf.usergrade.SmsDetailActivity;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.navi.PersonalDataHolder;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.cloud.reader.zone.personal.SmsMessageCache;
import com.cloud.reader.zone.personal.adapter.MessageAdapter;
import com.cloud.reader.zone.personal.adapter.MessageAdapter.MessageViewHolder;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.toutiao.reader.R;
import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventBus;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.BaseNdData.Pagination;
import com.obnoren.protocol.binary.NdMessageData;
import com.obnoren.protocol.binary.NdMessageData.Entry;
import com.obnoren.protocol.binary.NdPersonalData;
import com.obnoren.protocol.binary.NdResultData;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.Future;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * 私信页面
 *
 */
public class BookChatMsgFragment extends EventBusFragment {
	public static final String KEY_CODE_USER_ID = "user_id";
	
	public static final String KEY_CODE_NICKNAME = "nickname";
	
	public static final String KEY_CODE_AVATAR_URL = "avatar";
	
	public static final String KEY_CODE_DETAIL_BUNDLE = "detail";
	
	public static final int KEY_CODE_DETAIL = 15905;
	
	/**
	 * Shared tag for image requests: the adapter gets it, and the scroll listener pauses and
	 * resumes requests under it.
	 */
	private final Object mTag = new Object();
	
	private MultipleRefreshLayout refreshGroup;
	
	private ListView listView;
	
	private View footer;
	
	/**
	 * Created in onActivityCreated, destroyed and set to null in onDestroyView; every request and
	 * cache path in this class goes through it.
	 */
	protected NdDataHandler mMetaDetailPullover;
	
	private NdMessageData ndMessageData;
	
	private Pagination pageInfo;
	
	private ArrayList<Entry> entryList;
	
	private MessageAdapter adapter;
	
	/**
	 * True while the pending response is a page-1 reload that must replace entryList, not append
	 * to it; each response resets it to false.
	 */
	private boolean isOverdue;
	
	/**
	 * Last long-pressed row holder; the delete callbacks read it when the request finishes.
	 */
	private MessageViewHolder holder;
	
	private SmsMessageCache mMessageHelper;
	
	/**
	 * In-flight request: onScroll only starts a new page while this is null or done, and refresh
	 * cancels it before starting over.
	 */
	private Future<?> future;
	
	private RefreshLayout.OnRefreshListener mOnRefreshListener = new RefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			// Cancels a running request, including a next-page load, so its late response cannot
			// append to the list being rebuilt.
			if (future != null && !future.isDone()) {
				future.cancel(true);
				future = null;
			}
			// A fresh Pagination drops the old page count; it is reset from the response before
			// the footer is decided.
			pageInfo = new Pagination();
			pageInfo.pageIndex = 1;
			isOverdue = true;
			ContentValues values = getContentValues(pageInfo.pageIndex);
			String url = PersonalUtils.buildContentUrl(1013, values);
			// Page 1 goes to a cache file built from the same values as the URL, so the cached
			// copy matches the request.
			String cacheFile = mMetaDetailPullover.buildCacheFilePath(RequestType.QT, 1013, null, values, NdMessageData.class);
			future = mMetaDetailPullover.requestAsync(
					RequestType.QT,
					1013,
					url,
					NdMessageData.class,
					null,
					cacheFile,
					retractListener, true);
		}
	};
	
	private ResultCallback<NdMessageData> retractListener = new ResultCallback<NdMessageData>() {
		@Override
		public void onResult(int actionId, NdMessageData response, RequestParams params) {
			// Runs for every response, whether it came from the first load, a refresh or a next
			// page; the refresh spinner stops in all cases.
			hideWaitView();
			if(refreshGroup != null && refreshGroup.isRefreshing())
				refreshGroup.stopRefreshing();
			if(actionId == 1013 && response != null) {
				ndMessageData = response;
				Logger.debug("$$  " + ndMessageData);
				if(ndMessageData.resultState == ProtocolStatus.RESULT_SUCCSSED) {
					if(ndMessageData.entryList != null 
							&& !ndMessageData.entryList.isEmpty()) {
						if(refreshGroup != null) {
							refreshGroup.hideLoading();
							refreshGroup.hideEmpty();
							refreshGroup.hideError();
						}
						// Copies the server's page data, e.g. pageIndex 1 and pageNum 3, so the
						// footer and onScroll know more pages remain.
						pageInfo.setPageInfo(ndMessageData.pageInfo);
						
						if(entryList != null) {
							// On a reload the old rows go before merging, so the list holds only
							// the fresh page 1.
							if(isOverdue)
								entryList.clear();
							// Drops incoming entries found in the cache's sent messages, matched
							// through Entry equality, so they do not reappear.
							if(mMessageHelper != null) {
								ArrayList<Entry> sentArray = mMessageHelper.getSentMessages();
								if(sentArray != null && !sentArray.isEmpty()) {
									ArrayList<Entry> removeList = new ArrayList<Entry>();
									for(Entry entry : ndMessageData.entryList) {
										if(entry != null && sentArray.contains(entry)) {
											removeList.add(entry);
										}
									}
									ndMessageData.entryList.removeAll(removeList);
								}	
							}
							// Drops entries already shown: if entryList holds A and B and the next
							// page returns B and C, only C is appended.
							if(!entryList.isEmpty()) {
								ArrayList<Entry> removeList = new ArrayList<Entry>();
								for(Entry entry : ndMessageData.entryList) {
									if(entry != null && entryList.contains(entry)) {
										removeList.add(entry);
									}
								}
								if(!removeList.isEmpty()) 
									ndMessageData.entryList.removeAll(removeList);
							}
							entryList.addAll(ndMessageData.entryList);
						}
						
						// Footer stays while pages remain: with pageIndex 1 and pageNum 3 it is
						// added; on page 3 of 3 it is removed.
						if(pageInfo != null) {
							if(pageInfo.pageIndex < pageInfo.pageNum)
								showFooterView(listView, footer);
							else
								hideFooterView(listView, footer);
						}
						// After a reload the adapter is set again, which rebinds the list to the
						// rebuilt rows.
						if(isOverdue && listView != null && adapter != null) {
							listView.setAdapter(adapter);
						}
						// Binds the adapter the first time it has rows, if no reload bound it
						// already.
						if(listView != null && listView.getAdapter() == null
								&& adapter != null && !adapter.isEmpty()) {
							listView.setAdapter(adapter);
						}
						if(adapter != null)
							adapter.notifyDataSetChanged();
						showEmptyView();
					}else {
						// An empty page during a reload clears the list, so the empty view shows;
						// an empty next page leaves the shown rows alone.
						if(isOverdue) {
							if(entryList != null)
								entryList.clear();
						}
						hideFooterView(listView, footer);
						if(adapter != null)
							adapter.notifyDataSetChanged();
						isOverdue = false;
						showEmptyView();
					}
				}else {
					// A non-success result state shows the error view and leaves entryList as it
					// was.
					showErrorView();
				}
			}else {
				showErrorView();
			}
			isOverdue = false;
			future = null;
		}

		@Override
		public void onProgress(int actionId, int progress, RequestParams params) {
			// This callback takes the failure path: spinner off, error view shown, reload flag
			// dropped.
			hideWaitView();
			if(refreshGroup != null && refreshGroup.isRefreshing())
				refreshGroup.stopRefreshing();
			showErrorView();
			isOverdue = false;
			// A next page that did not arrive is asked for again on the next scroll.
			pageInfo.stepBack();
		}

	};
	
	private OnScrollListener onScrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Image loading pauses during a fling and resumes on touch scroll or idle, limiting
			// downloads for rows that fly past.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				ImageProtocol.getInstance().resumeRequests(mTag); 
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				ImageProtocol.getInstance().pauseRequests(mTag); 
				break;
			}
		}
		
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Requires a non-empty list and no request in flight, so one scroll burst cannot start
			// two page loads.
			if(totalItemCount > 0) {
				if(future == null || future.isDone()) {
					// Triggers once the last real row is visible: with 20 rows plus the footer,
					// totalItemCount is 21, getTotalCount gives 20, and first plus visible
					// reaching 20 starts the next page.
					if(pageInfo != null && pageInfo.pageIndex < pageInfo.pageNum
							&& (firstVisibleItem + visibleItemCount) >= getTotalCount(totalItemCount, listView, footer)) {
						// The pre-increment makes pageIndex name the page being fetched before the
						// request starts; a failure steps it back. Later pages pass no cache file,
						// so only page 1 is cached.
						String url = PersonalUtils.buildContentUrl(1013, getContentValues(++pageInfo.pageIndex));
						future = mMetaDetailPullover.requestAsync(
								RequestType.QT,
								1013,
								url,
								NdMessageData.class,
								null,
								null,
								retractListener, true);
					}
				}
			}
		}
	};
	
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Object tag = view.getTag();
			// Keeps the previous holder when the row has no MessageViewHolder tag.
			if(tag != null && tag instanceof MessageViewHolder) {
				holder = (MessageViewHolder) tag;
			}
			if(holder != null && holder.entry != null) {
				// Entries marked as system messages get no menu at all.
				if(!holder.entry.isSysMessage) {
					CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog.AlertDialogBuilder(getContext());
					dialogBuilder.setTitle(R.string.button_menu);
					dialogBuilder.setItems(R.array.sms_detail_menu,
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(holder != null && holder.entry != null) {
								// Menu item 0 deletes this one entry on the server; item 1 clears
								// the whole history through cleanMessage.
								if(which == 0) {
									PersonalUtils.deleteAutoItem(mMetaDetailPullover, holder.entry.autoId,
											holder.entry.sendId, holder.entry.recId, new ResultCallback<NdResultData>() {

										@Override
										public void onResult(int actionId, NdResultData response, RequestParams params) {
											// Needs action 3002 with a success state; a false
											// result only shows the system-message hint, if the
											// entry qualifies.
											if(actionId == 3002 
													&& response != null && response.resultState == ProtocolStatus.RESULT_SUCCSSED) {
												if(response.result) {
													if(holder != null && holder.entry != null && entryList != null) {
														// Only when the row was still in the list is it
														// flagged 2, cached and redrawn; showEmptyView
														// covers removing the last row.
														if(entryList.remove(holder.entry)) {
															if(mMessageHelper != null) {
																holder.entry.flag = 2;
																mMessageHelper.addMessage(holder.entry);
															}
															if(adapter != null)
																adapter.notifyDataSetChanged();
															showEmptyView();
														}
														
													}
												}else {
													tipSystemMessage(holder.entry);
												}
											}
											// Sent on every reply this callback gets, whether or
											// not anything was deleted.
											EventBus.sendEvent(getContext(), "ACTION_DELETE_USER_MESSAGE", null, true);
										}

										@Override
										public void onProgress(int actionId, int progress, RequestParams params) {
											ToastUtil.showResLong(R.string.network_error);
										}
									});
								}else if(which == 1) {
									cleanMessage();
								}
							}
							
						}
					}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
					dialogBuilder.show();
				}
			}
			
			// Returning true consumes the long press, so the tap listener does not also fire for
			// it.
			return true;
		}
	};
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object tag = view.getTag();
			if(tag != null && tag instanceof MessageViewHolder) {
				final MessageViewHolder holder = (MessageViewHolder) tag;
				if(holder != null && holder.entry != null) {
					// The unread count is read before it is zeroed, so the server is told only
					// when there was something unread.
					int noReadNum = holder.entry.noReadCount;
					holder.entry.noReadCount = 0;
					// Updates the row at once: zero unread, flag 4, badge hidden, and the entry
					// put in the cache.
					holder.entry.flag = 4;
					holder.unreadView.setVisibility(View.GONE);
					if(mMessageHelper != null)
						mMessageHelper.addMessage(holder.entry);
					if(noReadNum > 0) {
						PersonalUtils.confirmRecord(mMetaDetailPullover, holder.entry.sendId, holder.entry.recId, new ResultCallback<NdResultData>() {

							@Override
							public void onResult(int actionId, NdResultData response, RequestParams params) {
								Logger.error("<!-- $$ Update message state -->");
								if(actionId == 2004 && response != null) {
									Logger.debug("$$  " + response);
									if(response.result) {
										Logger.error("<!-- $$ Update message success -->");
										// After the server confirms, page 1 is fetched again into
										// its cache file; this reply is not merged into the list.
										// A success only removes the entry from the message cache.
										if(mMetaDetailPullover != null) {
											ContentValues values = getContentValues(1);
											String url = PersonalUtils.buildContentUrl(1013, values);
											String cacheFile = mMetaDetailPullover
													.buildCacheFilePath(RequestType.QT,
															1013, null, values,
															NdMessageData.class);
											// Stored in future, so next-page scrolling waits until
											// this refresh finishes.
											future = mMetaDetailPullover.requestAsync(
													RequestType.QT,
													1013,
													url,
													NdMessageData.class,
													null,
													cacheFile,
													new ResultCallback<NdMessageData>() {

														@Override
														public void onResult(int actionId, NdMessageData response,
																RequestParams params) {
															if(actionId == 1013 
																	&& response != null && response instanceof NdMessageData) {
																if(response.resultState == ProtocolStatus.RESULT_SUCCSSED) {
																	if(mMessageHelper != null)
																		mMessageHelper.removeMessage(holder.entry);
																}
															}
														}

														@Override
														public void onProgress(int actionId, int progress,
																RequestParams params) {
														}
													}, true);
										}
									}
								}
							}

							@Override
							public void onProgress(int actionId, int progress, RequestParams params) {
								Logger.error("<!-- $$ Update message state -->");
								Logger.error("<!-- $$ Update message fail -->");
							}
						});
					}
					
					// Opens the detail screen with the current user's id, nickname and avatar plus
					// the tapped entry; onActivityResult handles its answer.
					NdPersonalData personalData = PersonalDataHolder.getInstance().getPersonalData();
					Intent smsIntent = new Intent(getActivity(), SmsDetailActivity.class);
					smsIntent.putExtra(KEY_CODE_USER_ID, personalData.userId);
					smsIntent.putExtra(KEY_CODE_NICKNAME, personalData.nickName);
					smsIntent.putExtra(KEY_CODE_AVATAR_URL, personalData.userHeadImgUrl);
					smsIntent.putExtra(KEY_CODE_DETAIL_BUNDLE, holder.entry);
					startActivityForResult(smsIntent, KEY_CODE_DETAIL);
				}
			}
		}
	};
	
	private EventListener mEventReceiver = new EventListener() {
		@Override
		public void onEvent(String userType, String action, Bundle args) {
			// Both events reload the list from page 1 the same way a pull refresh does, with the
			// loading view shown first.
			if (TextUtils.equals(action, "ACTION_CHANGE_USER_MESSAGE")) {
				showWaitView(false);
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
			} else if (TextUtils.equals(action, "ACTION_SESSION_CHANGED")) {
				showWaitView(false);
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
			} 
		}
	};
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_book_chat_msg, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		refreshGroup = (MultipleRefreshLayout) view.findViewById(R.id.refreshGroup);
		// The footer is inflated here but only added to the list once a response shows more pages
		// remain.
		refreshGroup.setOnRefreshListener(mOnRefreshListener);
		refreshGroup.setEmptyImage(R.drawable.empty_ic_message);
		refreshGroup.setEmptyText(R.string.empty_text_message);
		
		listView = (ListView) view.findViewById(R.id.lv_more);
		listView.setOnScrollListener(onScrollListener);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		
		listView.setFooterDividersEnabled(true);
		
		footer = View.inflate(getActivity(), R.layout.item_shop_list_over_flow, null);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler must exist before the first request below is built.
		mMetaDetailPullover = new NdDataHandler();
		ndMessageData = null;
		
		mMessageHelper = new SmsMessageCache();
		
		pageInfo = new Pagination();
		pageInfo.pageIndex = 1;
		entryList = new ArrayList<Entry>();
		// The adapter holds the same entryList instance, so changes made here show after
		// notifyDataSetChanged.
		adapter = new MessageAdapter(getActivity(), mTag, getUserId());
		adapter.setOnItemClickListener(onItemClickListener);
		adapter.setEntries(entryList);
		
		holder = null;
		isOverdue = false;
		// Prunes cached messages against a cutoff 43200000 ms, that is twelve hours, before now.
		if(mMessageHelper != null)
			mMessageHelper.removeExpired(System.currentTimeMillis() - 43200000L);
		
		if(refreshGroup != null) {
			refreshGroup.showLoadingView();
		}
		
		ContentValues values = getContentValues(pageInfo.pageIndex);
		String cacheFile = mMetaDetailPullover.buildCacheFilePath(RequestType.QT, 1013, null, values, NdMessageData.class);
		String url = PersonalUtils.buildContentUrl(1013, values);
		future = mMetaDetailPullover.requestAsync(
				RequestType.QT,
				1013,
				url,
				NdMessageData.class,
				null,
				cacheFile,
				retractListener, true);
		
		// Listens for the user and session events from create until destroy.
		registerEventReceiver(true, "event.key.user",
				LifecycleEvent.CREATE_DESTROY, mEventReceiver,
				"ACTION_CHANGE_USER_MESSAGE", "ACTION_SESSION_CHANGED");
	}
	
	/**
	 * Returns null when no user is loaded or the session has no current user.
	 */
	private String getUserId() {
		String userId = null;
		if(SessionManager.ensureUserLoaded()) {
			UserInfo2 userInfo = SessionManager.getCurrentUser();
			if(userInfo != null)
				userId = userInfo.getUserId();
		}
		return userId;
	}
	
	@Override
	public boolean canGoBack() {
		return false;
	}
	
	@Override
	public void goBack() {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Patches the list for any result code from the detail screen, then redraws and checks the
		// empty state.
		if(requestCode == KEY_CODE_DETAIL) {
			if(resultCode == android.app.Activity.RESULT_OK) {
				// isEmpty true means the detail screen reports the entry should go: removeEntry is
				// taken off the list.
				boolean isEmpty = data.getBooleanExtra("isEmpty", false);
				if(isEmpty) {
					Entry rmEntry = (Entry) data.getSerializableExtra("removeEntry");
					if(rmEntry != null && entryList != null 
							&& entryList.contains(rmEntry)) {
						entryList.remove(rmEntry);
					}
					
				}else {
					Entry lastEntry = (Entry) data.getSerializableExtra("lastSendEntry");
					if(lastEntry != null) {
						if(entryList != null) {
							for(Entry entry : entryList) {
								// Matches the first entry between the same two ids in either
								// direction: sendId a and recId b match lastSendEntry with sendId
								// b and recId a. The entry then takes the new time and content.
								if((entry.recId.equals(lastEntry.recId) && entry.sendId.equals(lastEntry.sendId))
										|| entry.sendId.equals(lastEntry.recId) && entry.recId.equals(lastEntry.sendId)) {
									entry.sendTime = lastEntry.sendTime;
									entry.shortSendTime = lastEntry.shortSendTime;
									entry.content = lastEntry.content;
									break;
								}
							}
						}
					}
				}
			}
			if(adapter != null)
				adapter.notifyDataSetChanged();
			showEmptyView();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels any pending request, then destroys the handler; later code paths check it for
		// null.
		if(future != null && !future.isDone()) {
			future.cancel(true);
			future = null;
		}
		if(mMetaDetailPullover != null) {
			mMetaDetailPullover.destroy();
			mMetaDetailPullover = null;
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the cache's sent and chat messages when the fragment goes away for good.
		if(mMessageHelper != null) {
			mMessageHelper.clearSentMessages();
			mMessageHelper.clearChatMessages();
		}
	}
	
	/**
	 * Always hides the loading view, but switches to the empty view only when there are no rows;
	 * with rows, the current views stay.
	 */
	private void showEmptyView() {
		if(refreshGroup != null)
			refreshGroup.hideLoading();
		if(entryList == null || entryList.isEmpty()) {
			if(refreshGroup != null) {
				refreshGroup.showEmpty();
				refreshGroup.hideError();
			}
		}
	}
	
	/**
	 * Replaces the loading and empty views with the error view.
	 */
	private void showErrorView() {
		if (refreshGroup != null) {
			refreshGroup.hideLoading();
			refreshGroup.hideEmpty();
			refreshGroup.showError();
		}
	}
	
	private void showWaitView(boolean delay) {
		if (refreshGroup != null){
			refreshGroup.showLoading(delay);
		}
	}

	private void hideWaitView() {
		if (refreshGroup != null) {
			refreshGroup.hideLoading();
		}
	}
	
	/**
	 * Removes the footer from the count so the paging trigger compares against real rows.
	 */
	protected int getTotalCount(int count, ListView lvMore, View flFootContainer) {
		return count - (isFooterShow(lvMore, flFootContainer) ? 1 : 0);
	}
	
	protected void showFooterView(ListView lvMore, View flFootContainer){
		if (!isFooterShow(lvMore, flFootContainer)) {
			// Added as not selectable, and only once thanks to the check above.
			lvMore.addFooterView(flFootContainer, null, false);
		}
	}

	protected void hideFooterView(ListView lvMore, View flFootContainer) {
		if (isFooterShow(lvMore, flFootContainer)) {
			lvMore.removeFooterView(flFootContainer);
		}
	}
	
	/**
	 * The footer counts as shown while it is added to the list, on screen or scrolled off it. It
	 * is the only footer the list gets.
	 */
	protected boolean isFooterShow(ListView lvMore, View flFootContainer) {
		boolean isShow = false;
		if (lvMore != null && flFootContainer != null) {
			isShow = lvMore.getFooterViewsCount() > 0;
		}
		return isShow;
	}
	
	public void cleanMessage() {
		// The wait view is shown with its delay flag set while the clear request runs.
		showWaitView(true);
		PersonalUtils.clearHistory(mMetaDetailPullover, new ResultCallback<NdResultData>() {
			
			@Override
			public void onResult(int actionId, NdResultData response, RequestParams params) {
				if(actionId == 3003 && response != null 
						&& response.resultState == ProtocolStatus.RESULT_SUCCSSED) {
					// On action 3003 with a success result, every entry passing isValidResult is
					// flagged 2, cached and removed. Entries failing it stay. For rows S, A and B
					// where only S fails, A and B go, S remains and the hint shows for S.
					if(response.result) {
						hideFooterView(listView, footer);
						// first remaining entry that could not be deleted, used for the hint
						Entry delEntry = null;
						ArrayList<Entry> delArray = new ArrayList<NdMessageData.Entry>();
						if(entryList != null && !entryList.isEmpty()) {
							for(Entry item : entryList) {
								if(item != null) {
									if(PersonalUtils.isValidResult(item.sendId, item.recId)) {
										if(mMessageHelper != null) {
											item.flag = 2;
											mMessageHelper.addMessage(item);
											delArray.add(item);
										}
									}else {
										if(delEntry == null)
											delEntry = item;
									}
								}
							}
							if(!delArray.isEmpty())
								entryList.removeAll(delArray);
						}
						tipSystemMessage(delEntry);
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}else {
						// When the server refuses and exactly one row is left, the hint is shown
						// for that row if it qualifies.
						if(entryList != null && !entryList.isEmpty() && entryList.size() == 1) {
							Entry delEntry = entryList.get(0);
							tipSystemMessage(delEntry);
						}
					}
				}
				// The wait view closes and the delete event goes out on every reply this callback
				// gets.
				hideWaitView();
				EventBus.sendEvent(getContext(), "ACTION_DELETE_USER_MESSAGE", null, true);
			}
			
			@Override
			public void onProgress(int actionId, int progress, RequestParams params) {
				// The network error toast shows and the wait view closes, leaving the list
				// unchanged.
				ToastUtil.showResLong(R.string.network_error);
				hideWaitView();
			}
		});
	}
	
	private void tipSystemMessage(Entry entry) {
		// Null-safe: the toast appears only for an entry whose ids fail isValidResult.
		if(entry != null && !PersonalUtils.isValidResult(entry.sendId, entry.recId)) {
			ToastUtil.showResShort(R.string.tip_sysmessage);
		}
	}
	
	/**
	 * Builds the query for both the URL and the cache path: pageIndex under pi and the fixed value
	 * 20 under ps.
	 */
	private ContentValues getContentValues(int pageIndex) {
		ContentValues values = new ContentValues();
		values.put("pi", pageIndex);
		values.put("ps", 20);
		return values;
	}
}
