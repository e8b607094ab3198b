/*
 * Shows one private-message conversation, lets the user send, resend and delete messages, and
 * keeps the list up to date by polling. Pages of type-1014 message data come from an
 * NdDataHandler. They reach the list through retractListener, for the first load, pull-to-refresh
 * and older pages, or through reloadFristMessagePage, for polling and after a send. Every change
 * then passes through notifyAdapterDataSetChanged, which calls toTrimEntryList to merge unsent,
 * unread and deleted messages from SmsMessageCache into entryList. Each network call stops the
 * 10-second refresh timer with cancelTimer and restarts it with startTimer in both its callbacks,
 * so only one poll is pending at a time.
 */
package com.cloud.reader.bookshelf.usergrade;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.NdDataHandler.RequestParams;
import com.cloud.reader.common.net.NdDataHandler.RequestType;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.cloud.reader.zone.personal.SmsMessageCache;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.NdMessageData;
import com.obnoren.protocol.binary.NdMessageData.Entry;
import com.obnoren.protocol.binary.NdResultData;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Future;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * 私信详细
 */
public class SmsDetailActivity extends BaseActivity {

    /**
     * Value of endVCount that still scrolls to the last item but marks a local edit rather than a
     * page load; notifyAdapterDataSetChanged then subtracts 1 from the size, as it does for
     * FLAG_SCOLL_ITEM_LAST.
     */
    private static final int FLAG_SCOLL_ITEM_NONE = -2;

    /**
     * Default value of endVCount, meaning "scroll to the last entry"; it is restored after every
     * non-empty refresh of the list.
     */
    private static final int FLAG_SCOLL_ITEM_LAST = -1;

    /**
     * Five minutes in milliseconds (1000 * 60 * 5 = 300000); a send time is shown only when a
     * message is at least this far from the last message whose time was shown.
     */
    private static final long INTERVAL_TIME = 1000 * 60 * 5;

    /**
     * Message code for handler that closes the activity; it is posted with a 300 ms delay so the
     * keyboard can hide first.
     */
    private static final int HANDLE_CODE_FINISH = 1000;

    /**
     * Page size sent as the "ps" parameter for every type-1014 request, both on first load and for
     * older pages.
     */
    private static final int PAGE_SIZE_SMS = 50;

    /**
     * Upper bound, in characters of the editor text, checked before a message is sent.
     */
    private static final int MAX_SEND_MESSAGE_LENGTH = 1000;
    /**
     * 刷新控件
     */
    private MultipleRefreshLayout refreshGroup;

    private TextView btnSendMsg;

    private EditText smsMsgEditor;

    private ListView listView;

    private View panelHeadView;

    private View panelBottom;

    private MessageAdapter adapter;

    /**
     * Pending first-page request; onRefresh cancels it if it has not completed before it starts a
     * new one.
     */
    private Future<?> future;

    /**
     * The list the adapter draws, ordered oldest to newest; toTrimEntryList rebuilds its contents
     * in place, so the adapter keeps the same instance.
     */
    private ArrayList<NdMessageData.Entry> entryList;

    /**
     * Conversation entry passed in the "detail" extra; its sendId/recId decide who the other party
     * is for titles, requests and new messages.
     */
    private NdMessageData.Entry msgEntry;

    /**
     * Entry picked by the last long click; the delete callbacks read it later, so a new long click
     * before they finish replaces it.
     */
    private NdMessageData.Entry delEntry;

    private BaseNdData.Pagination pageInfo;

    private NdDataHandler mMetaDetailPullover;

    private SmsMessageCache mMessageHelper;

    /**
     * Raw editor text of the last send attempt, kept after the editor is cleared so it can be sent
     * to the server.
     */
    private String tmpContent;

    private String userId;

    private String nickName;

    private String avatarUrl;

	/**
	 * Scroll anchor for the next list refresh: FLAG_SCOLL_ITEM_LAST, FLAG_SCOLL_ITEM_NONE, or the
	 * count of entries from the first visible row to the end, taken before an older page is
	 * loaded.
	 */
	private int endVCount = FLAG_SCOLL_ITEM_LAST;

	/**
	 * True once every message has been cleared or deleted; finish() reports it so the caller can
	 * drop this conversation.
	 */
	private boolean isEmpty = false;

	/**
	 * Set while an older page is requested, so retractListener prepends that page instead of
	 * appending it.
	 */
	private boolean isOldMsgLoading;

	/**
	 * Set by pull-to-refresh so the next successful page replaces entryList instead of being
	 * merged into it.
	 */
	private boolean isOverdue;

	/**
	 * A system conversation hides the input bar, forces the soft keyboard hidden and disables
	 * long-click deletion.
	 */
	private boolean isSysMessage = false;

    private NdResultData ndResultData;

    /**
     * Activity与Image Fetch异步线程间同步使用
     */
    private final Object mTag = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no loaded user the activity finishes, but this method carries on with the rest of
        // setup.
        if (!SessionManager.ensureUserLoaded()) {
            finish();
        }
        // The intent extras "detail", "user_id", "nickname" and "avatar" are read here and in
        // initData; initData must run before initView, which reads its fields.
        msgEntry = (Entry) (getIntent().getSerializableExtra("detail"));
        if (null != msgEntry && msgEntry.isSysMessage) {
        	isSysMessage = true;
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        setContentView(R.layout.usergrade_smsdetail_layout);
        initData();
        initView();
        // First page request: pageInfo.pageIndex is 1 here, and the cache key lets NdDataHandler
        // use stored data for the same parameters.
        if (mMetaDetailPullover != null) {
            if (refreshGroup != null) {
                refreshGroup.autoRefresh();
            }
            // The same parameter set feeds both the cache key and the query URL, so cached data
            // and server data line up for the same page.
            ContentValues parameters = getContentValues(pageInfo.pageIndex,
                    PAGE_SIZE_SMS);
            String resKey = mMetaDetailPullover.buildCacheFilePath(RequestType.QT,
                    1014, null, parameters, NdMessageData.class);
            String queryUrl = PersonalUtils.buildContentUrl(1014, parameters);
            future = mMetaDetailPullover
                    .requestAsync(RequestType.QT, 1014,
                            queryUrl, NdMessageData.class, null,
                            resKey, retractListener, true);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            showBackWizard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pending timer posts must be removed, or mTimerTask would still fire requests after the
        // activity is gone.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every exit path, whether back, toolbar or the delayed handler message, comes through
        // here, so the result intent is always built before the base finish.
        hideWaiting();
        EventBus.sendEvent(this, "ACTION_CHANGE_USER_MESSAGE", null, true);
        Intent intent = new Intent();
        // The caller gets either the removed conversation, when all messages were cleared, or the
        // newest entry, which is the last one in entryList, to refresh its preview.
        intent.putExtra("isEmpty", isEmpty);
        if (isEmpty) {
        	intent.putExtra("removeEntry", msgEntry);
        } else if (entryList != null && !entryList.isEmpty()) {
        	intent.putExtra("lastSendEntry", entryList.get(entryList.size() -1));
        }
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // Back is consumed (returns true); the keyboard is hidden now and finish happens 300
            // ms later through handler.
            case KeyEvent.KEYCODE_BACK:
            	AppUtils.hideKeyboard(smsMsgEditor);
                handler.sendEmptyMessageDelayed(HANDLE_CODE_FINISH, 300);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Builds the handler, cache, paging state and adapter before any view exists; the adapter is
     * bound to entryList, which is never replaced afterwards.
     */
    private void initData() {
        ndResultData = null;
        mMetaDetailPullover = new NdDataHandler();
        mMessageHelper = new SmsMessageCache();
        userId = getIntent().getStringExtra("user_id");
        nickName = getIntent().getStringExtra("nickname");
        avatarUrl = getIntent().getStringExtra("avatar");
        pageInfo = new BaseNdData.Pagination();
        pageInfo.pageIndex = 1;
        entryList = new ArrayList<Entry>();
        adapter = new MessageAdapter(this, mTag);
        adapter.setEntries(entryList);
        adapter.setSelfUserId(userId);
        adapter.setSelfNickName(nickName);
        adapter.setSelfHeadImg(avatarUrl);
        // The "other" avatar and nickname come from whichever side of msgEntry is not the current
        // user; for example, if userId equals msgEntry.sendId, the receiver's fields are used.
        if (msgEntry != null) {
            adapter.setOtherHeadImg(userId.equals(msgEntry.sendId) ? msgEntry.recHeadImg : msgEntry.sendHeadImg);
            adapter.setOtherNickName(userId.equals(msgEntry.sendId) ? msgEntry.recNickName : msgEntry.sendNickName);
        	if (!msgEntry.isSysMessage) {
        		adapter.setOnLongClickListener(onLongClickListener);
        	}
        }
        // This call sets the final listener: none for system messages, onLongClickListener
        // otherwise.
        adapter.setOnLongClickListener(isSysMessage ? null : onLongClickListener);
        adapter.setOnSendClickListener(reSendListener);
        delEntry = null;
        isOldMsgLoading = false;
    }

    private void initView() {
        TextView textView = (TextView) findViewById(R.id.title);
        // The title shows the other party's name: the sender's by default, the receiver's when the
        // current user sent msgEntry.
        String nickName = msgEntry.sendNickName;
        if (!TextUtils.isEmpty(userId)
                && userId.equals(msgEntry.sendId)) {
            nickName = msgEntry.recNickName;
        }
        textView.setText(nickName);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(mOnNavigationClickListener);
        // The nickName variable is reused here to hold the sender id; only that one fixed sender
        // id shows the Q&A button.
        nickName = msgEntry != null ? msgEntry.sendId : null;
        if (TextUtils.equals(nickName, "1000002")) {
        	View qaView = findViewById(R.id.qa);
        	qaView.setOnClickListener(listener);
        	qaView.setVisibility(View.VISIBLE);
        }

        refreshGroup = (MultipleRefreshLayout) findViewById(R.id.refreshGroup);
        // Pull-to-refresh starts paging over at page 1 and sets isOverdue, so retractListener
        // replaces the list rather than deduplicating against it.
        refreshGroup.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
                // The timer is stopped first so a poll cannot run at the same time as the refresh;
                // retractListener restarts it.
                cancelTimer();
                if (future != null && !future.isDone()) {
                    future.cancel(true);
                    future = null;
                }
                pageInfo = new BaseNdData.Pagination();
                pageInfo.pageIndex = 1;
                isOverdue = true;
                ContentValues parameters = getContentValues(pageInfo.pageIndex,
                        PAGE_SIZE_SMS);
                String queryUrl = PersonalUtils.buildContentUrl(1014, parameters);
                String resKey = mMetaDetailPullover.buildCacheFilePath(RequestType.QT,
                        1014, null, parameters, NdMessageData.class);
                future = mMetaDetailPullover.requestAsync(RequestType.QT,
                        1014,
                        queryUrl, NdMessageData.class, null, resKey, retractListener, true);
			}
		});

        listView = (ListView) findViewById(R.id.lv_more);
        listView.setOnScrollListener(onScrollListener);
        listView.setHeaderDividersEnabled(true);

        // The "load older" header is inflated here but only attached in showHeaderView once the
        // server reports more pages.
        panelHeadView = View.inflate(this, R.layout.sms_detail_header, null);
        panelHeadView.findViewById(R.id.load_old).setOnClickListener(listener);

        smsMsgEditor = (EditText) findViewById(R.id.sms_edit);
        panelBottom = findViewById(R.id.panel_bottom);
        // System conversations get no input bar, so no send path is reachable for them.
        panelBottom.setVisibility(isSysMessage ? View.GONE : View.VISIBLE);
        smsMsgEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        btnSendMsg = (TextView) findViewById(R.id.btn_send);
        btnSendMsg.setOnClickListener(listener);
    }

    /**
     * Deletes the whole conversation on the server; on success it stores the current entries in
     * the cache, then empties the list and marks it empty.
     */
    private void cleanMessage(final Entry msg) {
        cancelTimer();
        PersonalUtils.deleteAutoItem(mMetaDetailPullover, msg.autoId, msg.sendId, msg.recId, new ResultCallback<NdResultData>() {
            @Override
            public void onResult(int code, NdResultData data, RequestParams params) {
                // Success needs all of: code 3002, non-null data, a success result state and
                // result == true; anything else only closes the dialog and restarts the timer.
                if (code == 3002 && null != data
                        && data.resultState == ProtocolStatus.RESULT_SUCCSSED
                        && data.result == true) {   
                    hideHeaderView();
                    if (mMessageHelper != null) {
                        // sendId/recId are ordered as current user, then other party, the same
                        // order toTrimEntryList uses to read the cache.
                        String sendId = userId.equals(msg.sendId) ? msg.sendId
	                                : msg.recId;
	                        String recId = userId.equals(msg.sendId) ? msg.recId
	                                : msg.sendId;
	                        // This must run before entryList.clear() below, since it saves the
	                        // entries that are about to be removed from the list.
	                        mMessageHelper.saveMessages(sendId,recId, entryList);
	                   }
                    if (entryList != null) {
                        entryList.clear();
                    }
                    // isEmpty makes finish() return this conversation as "removeEntry" to the
                    // caller.
                    isEmpty = true;
                    adapter.notifyDataSetChanged();
                    if (entryList == null || entryList.isEmpty()) {
                    	AppUtils.hideKeyboard(smsMsgEditor);
                    } 
                }
                hideWaiting();
                startTimer();
            }
            @Override
            public void onProgress(int code, int errorCode,RequestParams params) {
                if (entryList != null && !entryList.isEmpty()) {
                    ToastUtil.showResLong(R.string.network_error);
                } else {
                    if (refreshGroup != null) {
                        refreshGroup.showError();
                    }
                }
                hideWaiting();
                startTimer();
            }
        });
    }

    private void jumpToQA() {
        String url = AppSession.getInstance().getQaUrl();
        Bundle bundle = new Bundle();
        bundle.putString("code_visit_url", UrlUtils.withCommonParams(url));
        Intent intent = new Intent(this, ShowInfoBrowserActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
	/**
	 * Rebuilds entryList from the server entries and the cache, redraws, and when onBottom is set
	 * scrolls so that the anchor in endVCount stays in place.
	 */
	public void notifyAdapterDataSetChanged(boolean onBottom) {
		toTrimEntryList();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		if (null != entryList && !entryList.isEmpty()) {
			int size = entryList.size();
			if (onBottom) {
				// Position math: with 20 entries and FLAG_SCOLL_ITEM_LAST the selection is 19, or
				// 20 if the header row sits at position 0; with endVCount 15 after a page of 50
				// was prepended (70 entries), it is 55, or 56.
				if (listView != null && endVCount != FLAG_SCOLL_ITEM_NONE) {
					if (endVCount != FLAG_SCOLL_ITEM_LAST) {
						size -= endVCount;
					} else {
						size -= 1;
					}
					// The header occupies list position 0, so the entry index is shifted by one
					// when it is shown.
					listView.setSelection(isHeaderShow() ? size + 1 : size);
				} else if (listView != null) {
					size -= 1;
					listView.setSelection(isHeaderShow() ? size + 1 : size);
				}
			}
			// The anchor is used once; it is reset only when the list is non-empty, so an empty
			// refresh keeps it for the next call.
			endVCount = FLAG_SCOLL_ITEM_LAST;
		}
	}

	/**
	 * Synchronized on the activity so two refreshes cannot rebuild entryList at the same time; all
	 * work is done on a copy, then copied back.
	 */
	private synchronized void toTrimEntryList() {
        if (entryList != null) {
            // Steps: drop local unsent entries, merge this contact's cached chat and unread
            // messages, drop anything the cache lists as sent, then mark which entries show a
            // time.
            ArrayList<Entry> tmpEntryList = new ArrayList<Entry>(entryList);
            if (mMessageHelper != null) {
                ArrayList<Entry> unSendMsgList = new ArrayList<Entry>();
	            String sendId;
	            String recId;
                for (Entry entry : tmpEntryList) {
                    if (entry == null || PersonalUtils.isPendingCode(entry.sendId, entry.recId)) {
                        continue;
                    }
                    // An entry counts as local when its autoId is empty, "__msg_sended" or
                    // "__msg_waitting_send"; server entries carry a real autoId.
                    if (TextUtils.isEmpty(entry.autoId)
                            || "__msg_sended".equals(entry.autoId)
                            || "__msg_waitting_send"
                                    .equals(entry.autoId)) {
                        unSendMsgList.add(entry);
                    }
                }
                // 去除本地未同步的消息，之后由缓存重新合并
                if (!unSendMsgList.isEmpty()) {
                    // Only the first entry in the copy that equalSendMessage matches is removed
                    // for each local entry, so duplicates in the list are handled one per local
                    // entry.
                    for (Entry entry : unSendMsgList) {
                        if (entry == null) {
                            continue;
                        }
                        int len = tmpEntryList.size();
                        for (int i = 0; i < len; i++) {
                            if (entry.equalSendMessage(tmpEntryList.get(i))) {
                                tmpEntryList.remove(i);
                                break;
                            }
                        }
                    }
                }
                unSendMsgList.clear();

                // 合并该联系人的本地缓存消息
                if (!TextUtils.isEmpty(userId)) {
                    // The cache key pair is (current user, other party), whichever side of
                    // msgEntry the current user is on.
                    if (userId.equals(msgEntry.sendId)) {
                        sendId = msgEntry.sendId;
                        recId = msgEntry.recId;
                    } else {
                        sendId = msgEntry.recId;
                        recId = msgEntry.sendId;
                    }
                    // Chat messages and unread messages from the cache are joined into one list
                    // and merged in together.
                    ArrayList<Entry> msgList = new ArrayList<Entry>(
                            mMessageHelper.getChatMessages(sendId, recId));
                    ArrayList<Entry> unreadMsgList = mMessageHelper
                            .getMessages(sendId, recId);
                    if (unreadMsgList != null && !unreadMsgList.isEmpty()) {
                        msgList.addAll(unreadMsgList);
                    }
                    if (null != msgList && !msgList.isEmpty()) {
                        Logger.warn("$$  " + msgList);
	                    if (!tmpEntryList.isEmpty()) {
	                        for (Entry entry : msgList) {
	                            if (entry == null) {
	                                continue;
	                            }
                                int len = tmpEntryList.size();
                                for (int i = 0; i < len; i++) {
                                    Entry tmpEntry = tmpEntryList.get(i);
                                    if (tmpEntry == null) {
                                        continue;
                                    }
                                    long preSendTime = tmpEntry.sendTime;
                                    long sendTime = entry.sendTime;
                                    if (sendTime >= preSendTime && tmpEntry.sendTime > entry.sendTime && !tmpEntry.equalSendMessage(entry)) {
                                    	tmpEntryList.add(i == 0 ? 0 : i - 1, entry);
                                    	unSendMsgList.add(entry);
                                    	break;
                                    }
                               }
                           }
	                       if (!unSendMsgList.isEmpty()) {
	                    	   for (Entry entry : unSendMsgList) {
	                               if (entry == null) {
	                                   continue;
	                               }
                                   int len = msgList.size();
                                   for (int i = 0; i < len; i++) {
                                       if (entry.equalSendMessage(msgList.get(i))) {
                                    	   msgList.remove(i);
                                    	   break;
                                       }
                                   }
                               }
	                       }
                        }
	                    // Whatever remains in msgList is appended after the server entries, so a
	                    // message still waiting to send appears at the bottom.
	                    tmpEntryList.addAll(msgList);
                    }
                }

                // 去除缓存中已发送的消息
                unSendMsgList.clear();
                // Entries the cache reports as already sent are removed, relying on Entry.equals
                // through contains and removeAll.
                ArrayList<Entry> sendedList = mMessageHelper.getSentMessages();
                if (null != sendedList && !sendedList.isEmpty()) {
                    for (Entry entry : tmpEntryList) {
                        if (entry == null) {
                            continue;
                        }
                        if (sendedList.contains(entry)) {
                            unSendMsgList.add(entry);
                        }
                    }
                    tmpEntryList.removeAll(unSendMsgList);
                }
            }

            Entry entry;
            // 添加时间
            int len = tmpEntryList.size();
            long times = 0;
            long duration;
            // Example with times 0, 2, 6 and 12 minutes: 0 shows (first), 2 hides (2 < 5), 6 shows
            // (6 min from 0), 12 shows (6 min from 6). Null entries are skipped and do not move
            // the reference time.
            for (int i = 0; i < len; i++) {
                entry = tmpEntryList.get(i);
                if (entry == null) {
                    continue;
                }
                if (i == 0) {
                    times = entry.sendTime;
                    entry.isShowSendTime = true;
                } else {
                    duration = entry.sendTime - times;
                    if (duration < INTERVAL_TIME) {
                        entry.isShowSendTime = false;
                    } else {
                        times = entry.sendTime;
                        entry.isShowSendTime = true;
                    }
                }
            }
            // Copying back into the same list object keeps the adapter, which holds entryList, in
            // step.
            entryList.clear();
            entryList.addAll(tmpEntryList);
        }
    }

    /**
     * Builds the type-1014 query: autoid of msgEntry, the other party's id as "sendid", the
     * URL-encoded nickname if present, and the page index "pi" and size "ps"; with no msgEntry the
     * values are empty.
     */
    private ContentValues getContentValues(int index, int size) {
        ContentValues parameters = new ContentValues();
        String sendId = "";
        String nickName = "";
        if (msgEntry != null) {
            sendId = msgEntry.sendId;
            nickName = msgEntry.sendNickName;
            // If the current user sent msgEntry, the receiver's id and name are used, so "sendid"
            // is always the other party.
            if (!TextUtils.isEmpty(msgEntry.sendId)
                    && msgEntry.sendId.equals(userId)) {
                sendId = msgEntry.recId;
                nickName = msgEntry.recNickName;
            }
            parameters.put("autoid", msgEntry.autoId);
            parameters.put("sendid", sendId);
            if (!TextUtils.isEmpty(nickName)) {
                // The one-argument URLEncoder.encode uses the platform default charset.
                parameters.put("nickname",
                        URLEncoder.encode(nickName));
            }
            parameters.put("pi", index);
            parameters.put("ps", size);
        }
        return parameters;
    }

    /**
     * Creates an outgoing entry from the current user to the other party of item; its time is the
     * local clock, and its autoId is set by the caller.
     */
    private Entry newSendEntry(String content, NdMessageData.Entry item) {
        Entry entry = new Entry();
        entry.sendHeadImg = avatarUrl;
        entry.sendId = userId;
        entry.sendNickName = nickName;
        // When the current user sent item, the receiver fields are copied as they are; otherwise
        // item's sender becomes the receiver.
        if (item.sendId.equals(userId)) {
            entry.recHeadImg = item.recHeadImg;
            entry.recId = item.recId;
            entry.recNickName = item.recNickName;
        } else {
            entry.sendHeadImg = avatarUrl;
            entry.sendId = userId;
            entry.sendNickName = nickName;
            entry.recHeadImg = item.sendHeadImg;
            entry.recId = item.sendId;
            entry.recNickName = item.sendNickName;
        }
        entry.content = content;
        entry.sendTime = System.currentTimeMillis();
        return entry;
    }

    /**
     * 取消消息刷新定时任务
     */
    private void cancelTimer() {
        // removeCallbacksAndMessages(null) removes every pending post on mTimerHandler, which only
        // ever holds mTimerTask.
        if (mTimerHandler != null) {
            mTimerHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 启动消息刷新定时任务
     */
    private void startTimer() {
        // Each call posts the task once, 10 seconds out; since each request cancels first and
        // restarts in its callback, polling forms a chain rather than a fixed-rate loop.
        if (!isFinishing() && mTimerHandler != null) {
            mTimerHandler.postDelayed(mTimerTask, 10000);
        }
    }

	/**
	 * Fetches page 1 again without touching pageInfo and merges new entries in. When msg is given,
	 * that sent message is replaced by its server copy; onBottom forces scrolling to the end.
	 */
	private void reloadFristMessagePage(final NdMessageData.Entry msg, final boolean onBottom) {
		if (null != mMetaDetailPullover) {
			ContentValues parameters = getContentValues(1, PAGE_SIZE_SMS);
			String queryUrl = PersonalUtils.buildContentUrl(
					1014, parameters);
			String resKey = mMetaDetailPullover.buildCacheFilePath(
					RequestType.QT,
					1014, null,
					parameters, NdMessageData.class);
			mMetaDetailPullover.requestAsync(RequestType.QT,
					1014, queryUrl,
					NdMessageData.class, null, resKey,
					new ResultCallback<NdMessageData>() {

						@Override
						public void onResult(int queryType, NdMessageData data,
								RequestParams params) {
							// For a poll, the list scrolls to the end only if the user was already
							// at the bottom when the result arrived.
							boolean islast = onBottom;
							if (!islast) {
								islast = isListViewOnBottom();
							}
							if (queryType == 1014
									&& null != data
									&& data instanceof NdMessageData) {
								Logger.warn("$$  " + data);
								if ((data.resultState == ProtocolStatus.RESULT_SUCCSSED)
										&& null != data.entryList
										&& !data.entryList.isEmpty()
										&& entryList != null) {
									// The size before merging is kept so a poll can tell whether
									// anything new was added.
									int len = entryList.size();
									if (msg != null) {
										// Marking msg as sent before removing it lets
										// toTrimEntryList and the cache treat it as a delivered
										// local copy; flag 1 is set before the cache removal.
										msg.autoId = "__msg_sended";
										if (entryList != null
												&& !entryList.isEmpty()) {
											for (int i = entryList.size() - 1; i >= 0; i--) {
												Entry entry = entryList.get(i);
												if (msg.equalSendMessage(entry)) {
													entryList.remove(i);
													break;
												}
											}
										}
										if (mMessageHelper != null) {
											msg.flag = 1;
											mMessageHelper
													.removeMessage(msg);
										}
									}
									// The server page is reversed before merging so it joins
									// entryList in the list's oldest-to-newest order.
									Collections.reverse(data.entryList);
									if (!entryList.isEmpty()) {
										ArrayList<Entry> deleteList = new ArrayList<Entry>();
										for (NdMessageData.Entry item :  data.entryList) {
											if (item == null) {
												continue;
											}
											// Entries already in the list, by Entry.equals, are
											// dropped so a poll does not duplicate them.
											if (entryList.contains(item)) {
												deleteList.add(item);
											}
										}
										data.entryList.removeAll(deleteList);
									}
									entryList.addAll(data.entryList);
									if (entryList != null	&& !entryList.isEmpty()) {
										isEmpty = false;
									}
									// A poll scrolls only when entries were added and the view was
									// at the bottom; for example, a size of 20 both before and
									// after means no scroll.
									if (!onBottom) {
										islast = islast && (entryList.size() != len);
									} 
								}
								
							}
							// This runs for failed or empty results as well, so cache changes
							// still show and the timer restarts.
							notifyAdapterDataSetChanged(islast);
							hideWaiting();
							startTimer();
						}
						@Override
						public void onProgress(int queryType, int status,
								RequestParams params) {
							// A failed poll is silent: there is no toast and no waiting dialog,
							// only the next poll is scheduled.
							startTimer();
						}
					}, true);
		}	
	}

	/**
	 * The view is at the bottom only when the last adapter position is visible and the last
	 * child's bottom edge is inside the list's height.
	 */
	private boolean isListViewOnBottom() {
		boolean result = false;
		if (listView != null) {
			int position = listView.getLastVisiblePosition();
			result = position == listView.getCount() - 1;
			if (result) {
				View view = listView.getChildAt(listView.getChildCount() - 1);
				result = view == null || view.getBottom() <= listView.getHeight();
			}
		} 
		return result;
	}

    /**
     * addHeaderView runs only while no adapter is set, so the header can be added only before the
     * first successful page sets the adapter.
     */
    protected void showHeaderView() {
		if (!isHeaderShow()) {
			if (listView.getAdapter() == null) {
				listView.addHeaderView(panelHeadView);
			}
		}
	}
	
	/**
	 * Removing the header shifts positions by one, which notifyAdapterDataSetChanged accounts for
	 * through isHeaderShow.
	 */
	protected void hideHeaderView() {
		if (isHeaderShow()) {
			listView.removeHeaderView(panelHeadView);
		}
	}
	
	protected boolean isHeaderShow() {
		return listView != null && listView.getHeaderViewsCount() > 0;
	}

	/**
	 * Counts the entries from the first visible position to the end; for example, with 20 entries
	 * and first visible position 5 the result is 15. It gives FLAG_SCOLL_ITEM_LAST when the list
	 * is empty.
	 */
	private int getEndVCount() {
		int result = FLAG_SCOLL_ITEM_LAST;
		if (listView != null && entryList != null && !entryList.isEmpty()) {
			int firstP = listView.getFirstVisiblePosition();
			result = entryList.size() - firstP;
		}
		return  result;
	}
	
	/**
	 * Image loading for rows is paused during a fling and resumed for idle or touch scrolling;
	 * mTag is the same tag the adapter was built with.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				// Image requests tagged with mTag are paused while the list flings and resumed when
				// it settles.
				ImageProtocol.getInstance().pauseRequests(mTag);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				ImageProtocol.getInstance().resumeRequests(mTag);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				ImageProtocol.getInstance().resumeRequests(mTag);
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
    /**
     * Handles the send button, the "load older" header and the Q&A button.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_send:
                    // Empty text only shows a toast; text longer than MAX_SEND_MESSAGE_LENGTH
                    // shows the limit in a formatted toast, and neither is sent.
                    tmpContent = smsMsgEditor.getText().toString();
                    if (TextUtils.isEmpty(tmpContent)) {
                        ToastUtil.showResShort(R.string.usergrade_sms_send_empty);
                    } else if (tmpContent.length() > MAX_SEND_MESSAGE_LENGTH) {
                        ToastUtil.showFormatted(R.string.submitOverRange, MAX_SEND_MESSAGE_LENGTH);
                    } else {
                        smsMsgEditor.setText("");
                        final Entry sendEntry = newSendEntry(tmpContent, msgEntry);
                        // The entry is put into the cache as "__msg_waitting_send" before the
                        // request, and the refresh below merges it into the list so it shows at
                        // once.
                        sendEntry.autoId = "__msg_waitting_send";
                        if (mMessageHelper != null) {
	                        sendEntry.flag = 1;
                            mMessageHelper.addMessage(sendEntry);
                        }
                        notifyAdapterDataSetChanged(true);
                        // The message goes to the other party of msgEntry, with the same side
                        // selection as in getContentValues.
                        String recId = msgEntry.sendId;
                        String recNickName = msgEntry.sendNickName;
                        if (!TextUtils.isEmpty(userId) && userId.equals(msgEntry.sendId)) {
                            recId = msgEntry.recId;
                            recNickName = msgEntry.recNickName;
                        }
                        cancelTimer();
                        PersonalUtils.sendMessage(mMetaDetailPullover, recId,recNickName, tmpContent, new ResultCallback<NdResultData>() {
                            @Override
                            public void onResult(int code, NdResultData data, RequestParams params) {
                                // Only code 2003 with data and a success state is handled; result
                                // true reloads page 1 to get the server copy, while result false
                                // marks the entry as failed.
                                if (code == 2003 && null != data) {
                                    ndResultData = data;
                                    if (ndResultData.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                                        if (ndResultData.result == true) {
                                            reloadFristMessagePage(sendEntry, true);
                                        } else {
                                            if (mMessageHelper != null) {
                                                // A failed message gets a null autoId;
                                                // replaceMessage swaps the cached waiting copy, via
                                                // its clone, for this one, so the row can be resent.
                                                Entry oldEntry = sendEntry.clone();
                                                sendEntry.autoId = null;
		                                        sendEntry.flag = 1;
                                                mMessageHelper.replaceMessage(oldEntry, sendEntry);
                                                notifyAdapterDataSetChanged(true);
                                            }
                                        }
                                    }
                                }
                                startTimer();
                            }
                            @Override
                            public void onProgress(int code, int errorCode,RequestParams params) {
                                // A network error is treated like a refused send: the cached copy
                                // loses its autoId and stays in the list as unsent.
                                if (mMessageHelper != null) {
                                    Entry oldEntry = sendEntry.clone();
                                    sendEntry.autoId = null;
		                            sendEntry.flag = 1;
                                    mMessageHelper.replaceMessage(oldEntry, sendEntry);
                                    notifyAdapterDataSetChanged(true);
                                }
                                startTimer();
                            }
                        });
                    }
                    break;
                case R.id.load_old:
                    // Only one load is allowed while the waiting dialog is up; otherwise a toast
                    // asks the user to wait.
                    if (isWaiting()) {
                    	ToastUtil.showResShort(R.string.message_hold_on);
                        break;
                    }
                    isOldMsgLoading = true;
                    // The scroll anchor is taken before the older page is prepended so
                    // notifyAdapterDataSetChanged can keep the visible rows in place.
                    endVCount = getEndVCount();
                    showWaiting(false, 1);
                    // The page index is advanced before the request, and stepped back if it
                    // fails. No cache key is passed, so older pages are not cached.
                    ContentValues parameters = getContentValues(++pageInfo.pageIndex,
                            PAGE_SIZE_SMS);
                    String url = PersonalUtils.buildContentUrl(
                            1014, parameters);
                    mMetaDetailPullover.requestAsync(RequestType.QT,
                            1014,
                            url, NdMessageData.class, null, null,
                            retractListener, true);
                    break;
                case R.id.qa:
                    jumpToQA();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Long-clicking a row opens a menu: item 0 deletes that message, item 1 clears the whole
     * conversation.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The row's tag supplies the entry; a tag that is not an Entry leaves the previous
            // delEntry in place.
            Object obj = view.getTag();
            if (null != obj && obj instanceof Entry) {
                delEntry = (Entry) obj;
            }
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(SmsDetailActivity.this)
                    .setTitle(R.string.button_menu);
            builder.setItems(R.array.sms_detail_menu,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            final int which) {
                            dialog.dismiss();
                            // With no entry picked, neither the waiting dialog nor any action
                            // follows.
                            if (delEntry != null) {
                            	showWaiting(false, 1);
                                if (which == 0) {
                                    // A message that never reached the server is only removed from
                                    // the cache, with no request.
                                    if (TextUtils.isEmpty(delEntry.autoId) || "__msg_waitting_send".equals(delEntry.autoId)
                                			|| "__msg_sended".equals(delEntry.autoId)) {
                                    	if (mMessageHelper != null) {
		                                    delEntry.flag = 1;
                                            mMessageHelper.removeMessage(delEntry);
                                        }
                                        // FLAG_SCOLL_ITEM_NONE still scrolls to the last item, but
                                        // stops a stale anchor from an older-page load being used.
                                        endVCount = FLAG_SCOLL_ITEM_NONE;
                                        notifyAdapterDataSetChanged(true);                                           
                                        hideWaiting();
                                    } else {
	                                    cancelTimer();
	                                    // Server deletion uses updateAutoItem; only code 3001 with
	                                    // a success state and result true removes the row.
	                                    PersonalUtils.updateAutoItem(
	                                            mMetaDetailPullover,
	                                            delEntry.autoId,
	                                            delEntry.sendId, delEntry.recId,
	                                            new ResultCallback<NdResultData>() {
	                                                @Override
	                                                public void onResult(
	                                                        int queryType,
	                                                        NdResultData data,
	                                                        RequestParams params) {
	                                                    if (queryType == 3001
	                                                            && null != data
	                                                            && data.resultState == ProtocolStatus.RESULT_SUCCSSED
	                                                            && data.result == true) {
	                                                        // entry.remove uses Entry.equals; if the entry is no
	                                                        // longer in the list, neither the cache nor the
	                                                        // isEmpty flag changes.
	                                                        if (delEntry != null && entryList != null && entryList.remove(delEntry)) {
	                                                            if (mMessageHelper != null) {
				                                                    // The deleted entry is stored in the cache with flag
				                                                    // 2 after it leaves the list.
				                                                    delEntry.flag = 2;
	                                                                mMessageHelper.addMessage(delEntry);
	                                                            }
	                                                            if (entryList != null	&& !entryList.isEmpty()) {
	                                                            	isEmpty = false;
	                                                            } else if (entryList != null	&& entryList.isEmpty()) {
	                                                            	isEmpty = true;
	                                                            }
	                                                            endVCount = FLAG_SCOLL_ITEM_NONE;
	                                                            notifyAdapterDataSetChanged(true);
	                                                        }
	                                                    }
	                                                    if (entryList == null || entryList.isEmpty()) {
	                                                    	AppUtils.hideKeyboard(smsMsgEditor);
	                                                    } 
	                                                    hideWaiting();

	                                                    startTimer();
	                                                }
	                                                @Override
	                                                public void onProgress(int queryType, int status,RequestParams params) {
	                                                    if (entryList != null  && !entryList.isEmpty()) {
	                                                        ToastUtil.showResLong(R.string.network_error);
	                                                    } else {
	                                                        if (refreshGroup != null) {
	                                                            refreshGroup.showError();
	                                                        }
	                                                    }
	                                                    hideWaiting();
	                                                    startTimer();
	                                                }
	                                            });
                                    }
                                } else if (which == 1) {
                                    // Clearing the conversation does not hide the waiting dialog
                                    // here; cleanMessage's callbacks do.
                                    cleanMessage(delEntry);
                                }
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        }
    };

    /**
     * The toolbar's up arrow follows the same hide-keyboard-then-delayed-finish path as the back
     * key.
     */
    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(smsMsgEditor);
            handler.sendEmptyMessageDelayed(HANDLE_CODE_FINISH, 300);
        }
    };

    /**
     * Handles every paged type-1014 result: the first load, pull-to-refresh and older pages. It
     * merges the page, updates paging, and attaches the adapter after the first success.
     */
    private ResultCallback<NdMessageData> retractListener = new ResultCallback<NdMessageData>() {
        @Override
        public void onResult(int queryType, NdMessageData data, RequestParams params) {
            if (refreshGroup != null) {
                refreshGroup.stopRefreshing();
                refreshGroup.loadMoreComplete();
            }
            // A null or non-success result skips merging but still refreshes the list, hides the
            // dialog, clears isOverdue and restarts the timer.
            if (queryType == 1014 && null != data) {
                Logger.warn("$$  " + data);
                if (data.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                    if (null != data.entryList && !data.entryList.isEmpty()
                            && entryList != null) {
                        // Server pages are reversed to match entryList's oldest-to-newest order
                        // before being added.
                        Collections.reverse(data.entryList);
                        // Entries already in the list are filtered out, except after a
                        // pull-to-refresh, where the list is about to be cleared anyway.
                        if (!entryList.isEmpty() && !isOverdue) {
                            ArrayList<Entry> deleteList = new ArrayList<Entry>();
                            for (NdMessageData.Entry item :  data.entryList) {
                            	if (item == null) {
                            		continue;
                            	}
                                if (entryList.contains(item)) {
                                    deleteList.add(item);
                                }
                            }
                            data.entryList.removeAll(deleteList);
                        }
                        // An older page goes in front of the current entries, and the flag is
                        // cleared so the next page appends again.
                        if (isOldMsgLoading) {
                            entryList.addAll(0, data.entryList);
                            isOldMsgLoading = false;
                        } else {
	                    	if (isOverdue) {
	                        	entryList.clear();
	                    	}
					        entryList.addAll(data.entryList);
						}
                    }
                    // The server's paging is copied in; for example, pageIndex 1 of pageNum 3
                    // shows the "load older" header, while 3 of 3 removes it.
                    if (null != data.pageInfo && null != pageInfo) {
                        pageInfo.setPageInfo(data.pageInfo);
                        if (data.pageInfo.pageIndex < data.pageInfo.pageNum) {
                            showHeaderView();
                        } else {
                            hideHeaderView();
                        }
                    }
                    // The adapter is attached only once, after the header decision, so the header
                    // can still be added on the first success.
                    if (listView != null && listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }
            }
            // Called with true, so every paged result scrolls using endVCount: to the end for
            // first loads, and to the kept anchor for older pages.
            notifyAdapterDataSetChanged(true);
            hideWaiting();
            isOverdue = false;
            startTimer();
        }

        @Override
        public void onProgress(int queryType, int errorCode, RequestParams params) {
            if (refreshGroup != null) {
                refreshGroup.stopRefreshing();
                refreshGroup.loadMoreComplete();
            }
            if (isOldMsgLoading) {
                isOldMsgLoading = false;
                // The older page did not arrive, so the next "load old" asks for it again.
                pageInfo.stepBack();
            }
            ToastUtil.showResLong(R.string.network_error);
            // As after a result: the waiting dialog closes and polling goes on.
            hideWaiting();
            startTimer();
        }
    };
    /**
     * 自动更新消息定时任务
     */
    private final Handler mTimerHandler = new Handler();
    /**
     * Polls page 1 only once something is in the list; an empty conversation makes no requests
     * until the user sends.
     */
    private Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            if (entryList != null && !entryList.isEmpty()) {
            	reloadFristMessagePage(null, false);
            }
        }
    };

    /**
     * Main-thread handler whose only job is the delayed finish after the keyboard is hidden.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_CODE_FINISH:
                    SmsDetailActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Resends a failed row straight to the server using the receiver stored in the entry, not
     * msgEntry.
     */
    private MessageAdapter.OnSendClickListener reSendListener = new MessageAdapter.OnSendClickListener() {

		@Override
		public void onSendClick(final MessageAdapter.ViewHolder holder, final Entry entry) {
			// reSendEnable blocks a second tap while a resend is in flight; both callbacks set it
			// back to true.
			if (holder != null && entry != null && entry.reSendEnable) {
				// The resend is tried only when NdDataHandler.checkPreconditions returns 0;
				// otherwise nothing happens and the timer stays as it is.
				if (NdDataHandler.checkPreconditions(RequestType.QT) == 0) {
					entry.reSendEnable = false;
					cancelTimer();
					PersonalUtils.sendMessage(mMetaDetailPullover, entry.recId, entry.recNickName, entry.content, new ResultCallback<NdResultData>() {
						@Override
						public void onResult(int code, NdResultData data,RequestParams params) {
							entry.reSendEnable = true;
							if (code == 2003 && null != data && data.resultState == ProtocolStatus.RESULT_SUCCSSED
		                                && data.result == true) {
								if (holder.sendButton != null) {
									holder.sendButton.setVisibility(View.GONE);
								}
								// The entry is marked as sent and page 1 is reloaded so the server
								// copy replaces it; on failure only the timer restarts and the row
								// can be tapped again.
								entry.autoId = "__msg_sended";
								reloadFristMessagePage(entry, true);
							}else {
								startTimer();
							}
						}
						
						@Override
						public void onProgress(int code, int errorCode,RequestParams params) {
							entry.reSendEnable = true;
							startTimer();
						}
					});
				}
			}
		}
	};

}
