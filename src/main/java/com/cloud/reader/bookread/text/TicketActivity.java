/*
 * Screen for sending tickets with a short message to a book. It loads the account's ticket info
 * for the resource named in the Intent, fills in balance, title, author and month figures, and
 * offers six ticket amounts. It then posts the chosen amount and the message to the action URL
 * passed in. onCreate reads the extras before initView, which keeps the send button and scroll
 * panel invisible until a successful info response reaches showToTicket. Sending goes through
 * ticket(), whose network callbacks post to toSendHandler; success schedules finishHandler to
 * close the screen after 200 ms. On finish, the optional comment event action is broadcast with
 * the result bundle.
 */
package com.cloud.reader.bookread.text;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.AppAccount;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.http.MultipartEncoder;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.RequestMonthTicketInfoNdData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

public class TicketActivity extends BaseActivity {
    /** 记录哪个action是点击过来的 */
    public static final String KEY_TICKET = "activity_ticket";

    /**
     * Extra key under which the help page URL is handed to ShowInfoBrowserActivity.
     */
    public static final String CODE_VISIT_URL = "code_visit_url";

    /**
     * Extra holding the URL that ticket() posts to after the common parameters are appended.
     */
    public static final String KEY_NDACTION_URL = "ndAction_url";

    public static final String KEY_BOOK_ID = "bookId";

    public static final String KEY_RES_TYPE = "resType";

    /**
     * What codes for the two handlers. MSG_SEND_FINISH closes the screen only through
     * finishHandler; when toSendHandler receives it, it just hides the waiting dialog.
     */
    private static final int MSG_SEND_SUCCESSED = 0;

    private static final int MSG_SEND_FAILED = 1;

    private static final int MSG_SEND_FINISH = 2;

    /** 默认选中的阅读券索引 */
    private static final int DEFAULT_ITEM_INDEX = 0;

    /** 默认的阅读券选项值 */
    private static final String[] DEFAULT_TICKET_ITEMS = { "1", "2", "3", "5", "10", "20" };

    /** 当前选中的阅读券索引 */
    private int mCurCoinIndex = DEFAULT_ITEM_INDEX;

    /**
     * Filled by initTicketItems in the same order as DEFAULT_TICKET_ITEMS, so a list position is
     * also an index into the amounts array.
     */
    private final ArrayList<LinearLayout> ticketViews = new ArrayList<LinearLayout>(DEFAULT_TICKET_ITEMS.length);

    /**
     * True when the extra is absent. When false, the input hint is the reward comment text instead
     * of the per-amount hint.
     */
    private boolean ticket;

    private String ndActionUrl;

    private String bookId;

    private String resType;

    private String message_comment;

    /**
     * Stays null until a send succeeds, so finish() broadcasts a non-null bundle only after a
     * successful send.
     */
    private Bundle mEventArgs;

    /**
     * Event action name from the Intent; finish() broadcasts it only when it is non-empty.
     */
    private String commentAction;

    /** 杂志的book类型 */
    private static final int MAGAZINE_RESTYPE = 6;

    /**
     * Root panel, made visible in showToTicket only when the ticket info carries a description; it
     * is also the view the keyboard is hidden from before closing.
     */
    private View ticketMain;

    /** 5秒阅读券点击时间间隔 */
    private static final long IDLE_TIME = 5 * 1000;

    /** 最后一次阅读券点击的时间(毫秒) */
    private long ticketLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, because loadTicketData builds its URL from resType
        // and bookId.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);
        initData();
        initView();
    }

    private void initData() {
        Intent intent = getIntent();
        ticket = intent.getBooleanExtra(KEY_TICKET, true);
        ndActionUrl = intent.getStringExtra(KEY_NDACTION_URL);
        bookId = intent.getStringExtra(KEY_BOOK_ID);
        resType = intent.getStringExtra(KEY_RES_TYPE);
        message_comment = getString(R.string.reward_message_comment);
        commentAction = getIntent().getStringExtra("event_action_comment");
    }

    private void initView() {
        ticketMain = findViewById(R.id.ticket_main);
        findViewById(R.id.send).setVisibility(View.INVISIBLE);
        // Before ticket info arrives, only the blank space reacts, acting as Back; the
        // panel_content listener is replaced in showToTicket.
        findViewById(R.id.space).setOnClickListener(mOnNavigationClickListener);
        findViewById(R.id.panel_content).setOnClickListener(mOnNavigationClickListener);
        findViewById(R.id.panel_ticket_scroll).setVisibility(View.INVISIBLE);
        loadTicketData();
    }

    private void loadTicketData() {
        // Java string concatenation turns a missing resType or bookId extra into the text "null"
        // in this query.
        String url = "http://content.reader.example/Service/Comment.aspx?qt=6002&restype=" + resType + "&resid="
                + bookId;
        url = UrlUtils.withCommonParams(url);
        // The response is parsed into RequestMonthTicketInfoNdData and delivered to
        // mTicketInfoListener.
        HttpProtocol.getInstance().getBytesWithOptions(url, AppAccount.getCurrent(),
                new ProtocolParser(RequestMonthTicketInfoNdData.class), mTicketInfoListener, true,
                false);
    }

    private ResponseCallback<RequestMonthTicketInfoNdData> mTicketInfoListener = new ResponseCallback<RequestMonthTicketInfoNdData>() {

        @Override
        public void onSuccess(String url, Object args, Date date, RequestMonthTicketInfoNdData object,
                boolean isCache) {
            // Only a non-null object with resultState 10000 fills the screen. Anything else goes
            // to onError, which does nothing, so the send button and scroll panel stay invisible.
            if (object != null && object.resultState == 10000) {
                showToTicket(object);
            } else {
                onError(url, args, null);
            }
        }

        @Override
        public void onError(String url, Object args, Exception error) {
        }
    };

    private void showToTicket(final RequestMonthTicketInfoNdData info) {
        // One hint per ticket amount; initTicketItems reads entries 0 to 5, and entry 0 is the
        // starting hint.
        String[] stringArray = getResources().getStringArray(R.array.ticketComment);
        findViewById(R.id.panel_ticket_scroll).setVisibility(View.VISIBLE);
        findViewById(R.id.send).setVisibility(View.VISIBLE);
        findViewById(R.id.send).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clicks within IDLE_TIME of the last accepted one are dropped: a click 3 s later
                // is ignored, one 6 s later goes through. The time is recorded before the network
                // check, so an offline attempt also starts a new 5 s wait.
                long time = System.currentTimeMillis();
                if (time - ticketLastClickTime < IDLE_TIME) {
                    return;
                }
                ticketLastClickTime = System.currentTimeMillis();
                boolean isNetWorkConnected = DownloadUtils.isNetworkConnected();
                if (isNetWorkConnected) {
                    ticket();
                } else {
                    ToastUtil.showResWithGravity(R.string.common_message_netConnectFail, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            }
        });
        findViewById(R.id.btn_recharge).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ticketHelpUrl holds pipe-separated fields and only the second one is opened, so
                // "a|b" opens b and a value without a pipe does nothing. The pipe is escaped
                // because split takes a regex.
                if (!TextUtils.isEmpty(info.ticketHelpUrl)) {
                    String[] split = info.ticketHelpUrl.split("\\|");
                    if (split != null && split.length > 1) {
                        String url = split[1];
                        Intent intent = new Intent(TicketActivity.this, ShowInfoBrowserActivity.class);
                        intent.putExtra(CODE_VISIT_URL, UrlUtils.withCommonParams(url));
                        startActivity(intent);
                    }
                }

            }
        });
        ((TextView) findViewById(R.id.tv_balance)).setText(getString(R.string.over_hasten_ticket, info.ticketCount));
        ((TextView) findViewById(R.id.ticket_title)).setText(getString(R.string.ticket_title, info.resname));
        // resType arrives as a string, so it is compared with the text "6" to choose the publisher
        // label over the author label.
        if (resType != null && resType.equals(String.valueOf(MAGAZINE_RESTYPE))) {
            ((TextView) findViewById(R.id.ticket_author)).setText(getString(R.string.ticket_publisher, info.author));
        } else {
            ((TextView) findViewById(R.id.ticket_author)).setText(getString(R.string.ticket_author_new_name, info.author));
        }
        ((TextView) findViewById(R.id.ticket_monthLeave)).setText(info.monthLeave);

        final EditText text = (EditText) findViewById(R.id.ticket_content);
        if (!ticket) {
            text.setHint(message_comment);
        } else {
            text.setHint(stringArray[0]);
        }
        // Clears the hint on focus only while the field is empty. Because ticket() falls back to
        // the hint, an empty field whose hint was cleared sends an empty message.
        text.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    if (TextUtils.isEmpty(((EditText) v).getText().toString())) {
                        ((EditText) v).setHint(null);
                    }
                }
            }
        });

        // While a finger is down on the input, the ScrollView is told not to intercept touches, so
        // the EditText can scroll its own text; returning false keeps normal touch handling.
        text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    ((ScrollView) findViewById(R.id.panel_ticket_scroll)).requestDisallowInterceptTouchEvent(true);

                    break;
                case MotionEvent.ACTION_UP:
                    ((ScrollView) findViewById(R.id.panel_ticket_scroll)).requestDisallowInterceptTouchEvent(false);

                    break;
                }
                return false;
            }
        });
        // Replaces the listener set in initView, so a tap on the content panel now hides the
        // keyboard and relayouts the main panel.
        findViewById(R.id.panel_content).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(text);
                ticketMain.requestLayout();
            }
        });

        // The amount buttons, the resize mode and the main panel are set up only when ticketDesc
        // is present.
        if (info.ticketDesc != null) {
            initTicketItems(stringArray);
            setSoftInputAdjustResize();
            if (ticketMain != null) {
                ticketMain.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the fullscreen and no-limits flags cleared, the window can resize around the soft
     * keyboard, keeping the input in view.
     */
    private void setSoftInputAdjustResize() {
        android.view.WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if ((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attributes);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Binds one amount button. At setup its selection follows mCurCoinIndex. A click makes its
     * index current, lets setTicketSelected pick the single selected button, empties the input and
     * sets that amount's hint, or the comment hint when ticket is false.
     */
    private void obtainTicketItem(final LinearLayout item, final String hint, final int index) {
        if (index == DEFAULT_ITEM_INDEX) {
            item.setSelected(true);
        }
        final TextView view = (TextView) findViewById(R.id.tv_balance);
        item.setSelected(index == mCurCoinIndex);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(!item.isSelected());
                EditText text = ((EditText) findViewById(R.id.ticket_content));
                text.setText("");
                text.clearFocus();
                ((EditText) findViewById(R.id.ticket_content)).clearFocus();
                mCurCoinIndex = index;
                setTicketSelected();

                EditText input = (EditText) findViewById(R.id.ticket_content);
                if (!ticket) {
                    input.setText("");
                    input.setHint(message_comment);
                } else {
                    input.setText("");
                    input.setHint(hint);
                }
            }
        });
    }

    /**
     * Button ids are added in the order of DEFAULT_TICKET_ITEMS, so position i pairs ticket_N with
     * amount N and with hint ticketHint[i].
     */
    private void initTicketItems(String[] ticketHint) {
        ticketViews.clear();
        ticketViews.add((LinearLayout) findViewById(R.id.ticket_1));
        ticketViews.add((LinearLayout) findViewById(R.id.ticket_2));
        ticketViews.add((LinearLayout) findViewById(R.id.ticket_3));
        ticketViews.add((LinearLayout) findViewById(R.id.ticket_5));
        ticketViews.add((LinearLayout) findViewById(R.id.ticket_10));
        ticketViews.add((LinearLayout) findViewById(R.id.ticket_20));

        for (int i = 0; i < DEFAULT_TICKET_ITEMS.length; i++) {
            obtainTicketItem(ticketViews.get(i), ticketHint[i], i);
        }
    }

    private void ticket() {
        // Shows a waiting dialog unless one is already up; toSendHandler hides it when the request
        // reports back.
        if(!isWaiting()){
            showWaiting(false, 1, true);
        }
        EditText text = ((EditText) findViewById(R.id.ticket_content));
        String string = text.getText().toString();
        // A blank or whitespace-only message is replaced by the current hint, so with the default
        // amount and an untouched field the first ticketComment entry is sent.
        if (TextUtils.isEmpty(string) || TextUtils.isEmpty(string.trim())) {
            if (!TextUtils.isEmpty(text.getHint())) {
                string = text.getHint().toString();
            }
        }
        byte[] body = null;
        try {
            // The message is URL-encoded before it goes into the multipart body. The amount text
            // is taken from DEFAULT_TICKET_ITEMS by mCurCoinIndex, so index 3 sends "5".
            body = MultipartEncoder.buildMultipartBody(new MultipartEncoder.MultipartPart("content", URLEncoder.encode(string)),
                    new MultipartEncoder.MultipartPart("ticketCount", DEFAULT_TICKET_ITEMS[mCurCoinIndex]));
        } catch (Exception e) {
            // If building the body throws, body stays null and the post below is still made with
            // it.
            e.printStackTrace();
        }
        final String url = UrlUtils.withCommonParams(ndActionUrl);
        NdDataHandler handler = new NdDataHandler();
        // Asynchronous post whose callbacks only post messages to toSendHandler, which was created
        // on the UI thread and handles them there.
        handler.postAsync(NdDataHandler.RequestType.ACT, 7001, url, NdActionData.class, null, null,
                new ResultCallback<NdActionData>() {
                    @Override
                    public void onProgress(int requestType, int totalProgress, NdDataHandler.RequestParams sender) {
                        // A progress callback is mapped to the failure message without text, which
                        // hides the waiting dialog and shows the default failure toast.
                        if (toSendHandler != null) {
                            toSendHandler.sendEmptyMessage(MSG_SEND_FAILED);
                        }
                    }

                    @Override
                    public void onResult(int requestType, NdActionData response, NdDataHandler.RequestParams sender) {
                        if (response != null) {
                            // Success needs both state 10000 and isActionNewStatus. State 10000
                            // without the flag is reported as a failure with the server message.
                            // Any other state shows errMsg and then only hides the waiting dialog.
                            if (response.resultState == 10000) {
                                if (response.isActionNewStatus) {
                                    if (toSendHandler != null) {
                                        Message msg = toSendHandler.obtainMessage(MSG_SEND_SUCCESSED, response.message);
                                        toSendHandler.sendMessage(msg);
                                    }
                                } else {
                                    if (toSendHandler != null) {
                                        Message msg = toSendHandler.obtainMessage(MSG_SEND_FAILED, response.message);
                                        toSendHandler.sendMessage(msg);
                                    }
                                }
                            } else {
                                ToastUtil.showTextWithGravity(response.errMsg, Gravity.CENTER, Toast.LENGTH_SHORT);
                                if (toSendHandler != null) {
                                    toSendHandler.sendEmptyMessage(MSG_SEND_FINISH);
                                }
                            }
                        }
                    }
                }, body);
    }

    /**
     * Each message first hides the waiting dialog. Success shows the server text or a default
     * toast, creates mEventArgs, sets RESULT_OK and schedules closing after 200 ms. Failure only
     * shows a toast and leaves the screen open for another try.
     */
    private Handler toSendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideWaiting();
            String successful = null;
            String failed = null;
            switch (msg.what) {
            case MSG_SEND_SUCCESSED:
                successful = (msg.obj == null) ? null : (String) msg.obj;
                if (TextUtils.isEmpty(successful)) {
                    ToastUtil.showResWithGravity(R.string.ticket_successed, Gravity.CENTER, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showTextWithGravity(successful, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
                mEventArgs = new Bundle();
                AppUtils.hideKeyboard(ticketMain);
                setResult(RESULT_OK);
                finishHandler.sendEmptyMessageDelayed(MSG_SEND_FINISH, 200);
                break;
            case MSG_SEND_FAILED:
                failed = (msg.obj == null) ? null : (String) msg.obj;
                if (TextUtils.isEmpty(failed)) {
                    ToastUtil.showResWithGravity(R.string.ticket_failed, Gravity.CENTER, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showTextWithGravity(failed, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Delayed finish used by a successful send, Back with an empty field, and the discard dialog;
     * the 200 ms wait comes right after the keyboard is hidden.
     */
    private Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SEND_FINISH:
                finish();
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Marks only the button at mCurCoinIndex as selected, and returns early when the list is
     * empty, as it is before initTicketItems runs.
     */
    private void setTicketSelected() {
        if (ticketViews == null || ticketViews.size() <= 0) {
            return;
        }
        for (int i = 0, size = ticketViews.size(); i < size; i++) {
            ticketViews.get(i).setSelected(i == mCurCoinIndex);
        }
    }

    /**
     * Routes a tap on the blank space through the same path as the Back key.
     */
    private OnClickListener mOnNavigationClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.space:
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            default:
                break;
            }
        }
    };

    /**
     * With typed text, Back opens dialog 0 to confirm discarding it; with an empty field it hides
     * the keyboard and closes after 200 ms.
     */
    private void doBack() {
        String string = ((EditText) findViewById(R.id.ticket_content)).getText().toString();
        if (!TextUtils.isEmpty(string)) {
            showDialog(0);
        } else {
            AppUtils.hideKeyboard(ticketMain);
            finishHandler.sendEmptyMessageDelayed(MSG_SEND_FINISH, 200);
        }
    }

    /**
     * Back is consumed here and routed to doBack; every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handValue = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            handValue = true;
            doBack();
            break;
        default:
            handValue = super.onKeyDown(keyCode, event);
            break;
        }
        return handValue;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hite_humoral).setMessage(R.string.ticket_comment_content_back).setPositiveButton(R.string.common_btn_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.hideKeyboard(ticketMain);
                        finishHandler.sendEmptyMessageDelayed(MSG_SEND_FINISH, 200);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
    }
    
    
    /**
     * Zero enter and exit animations, so opening and closing the screen have no transition.
     */
    @Override
    protected void enterAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    protected void exitAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        // The event is sent after super.finish() and carries mEventArgs, which is null unless a
        // send succeeded.
        if (!TextUtils.isEmpty(commentAction)) {
            EventBus.sendEvent(this, commentAction, mEventArgs, true);
        }
    }
}
