/*
 * Collects a comment, checks its length, and posts it as a multipart body to a request URL built
 * from the ndAction_url extra. Tapping send runs getUrl to validate and build the URL,
 * getPostParams for the body, and ndComment for the asynchronous post. The callback hands each
 * outcome either to toCommentHandler, which shows a toast and on success schedules the finish, or
 * to a dialog of server HTML whose links call installApk. Most exits go through finishHandler's
 * 200 ms delayed finish; a link tap finishes at once. The overridden finish then broadcasts the
 * event_action_comment action through EventBus, with a Bundle only after a success.
 */
package com.cloud.reader.bookread.text;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.StatLogger;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.http.MultipartEncoder;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.binary.NdActionData;

import java.net.URLEncoder;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class CommentActivity extends BaseActivity {

    /**
     * Intent extra keys read by initData; a non-empty ndAction_url is the only case in which
     * getUrl builds a request URL.
     */
    public static final String KEY_NDACTION_URL = "ndAction_url";
    public static final String KEY_TO_USER_NAME = "to_user_name";

    /**
     * Limits applied by getUrl: 140 on trimmed text when there is no ndActionUrl; with one, 5000
     * on trimmed text and then 50 on the untrimmed text, so 50 is the limit that binds there.
     */
    private static final int TITLE_LIMIT_MAX = 50, CONTENT_LIMIT_MAX = 5000, CONTENT_LIMIT_MAX_READ = 140;

    private View commentMain;

    /**
     * Replaced with a new handler on every send; the previous one is dropped, not cancelled.
     */
    private NdDataHandler mDataPullover;

    /**
     * SUCCESSED and FAILED are handled by toCommentHandler and FINISH by finishHandler, so the
     * codes only need to differ within each handler.
     */
    private static final int MSG_COMMENT_SUCCESSED = 0;

    private static final int MSG_COMMENT_FAILED = 1;

    private static final int MSG_COMMENT_FINISH = 2;

    private String ndActionUrl;
    private String toUserName;

    /**
     * Stays null unless a comment succeeds; finish passes it to EventBus as it is.
     */
    private Bundle mEventArgs;

    private String commentAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        initData();
        initView();

        // Only finish reads this; when it is empty no event is broadcast.
        commentAction = getIntent().getStringExtra("event_action_comment");
    }

    private void initData() {
        final Intent intent = getIntent();

        ndActionUrl = intent.getStringExtra(KEY_NDACTION_URL);
        toUserName = intent.getStringExtra(KEY_TO_USER_NAME);
    }

    private void initView() {
        commentMain = findViewById(R.id.comment_main);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs the send tap before the network check, so it is counted even when the
                // request is never made.
                StatLogger.logEvent(CommentActivity.this, 20012, "文本阅读_评论入口_评论功能(评论完成按钮)");
                if (DownloadUtils.isNetworkConnected()) {
                    comment();
                } else {
                    ToastUtil.showResWithGravity(R.string.common_message_netConnectFail, Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            }
        });
        findViewById(R.id.space).setOnClickListener(mOnNavigationClickListener);
        // panel_content shares the listener but falls into its default branch, so a tap there does
        // nothing, while a tap on space acts like the back key.
        findViewById(R.id.panel_content).setOnClickListener(mOnNavigationClickListener);

        final EditText editTextTitle = (EditText) findViewById(R.id.editText_title);
        if (!TextUtils.isEmpty(toUserName)) {
            editTextTitle.setHint("@" + toUserName);
        }
        editTextTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AppUtils.hideKeyboard(v);
                } else {
                    AppUtils.showKeyboard(v);
                }
            }
        });
        editTextTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled whenever the field holds any character, spaces included;
                // whitespace-only text is caught later in getUrl with a toast.
                boolean isEmpty = TextUtils.isEmpty(((EditText) findViewById(R.id.editText_title)).getText().toString());
                findViewById(R.id.send).setEnabled(!isEmpty);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Focus here fires the first listener and shows the keyboard; in the ndActionUrl branch
        // below, that listener is swapped for one that only hides it and focus is cleared again.
        editTextTitle.requestFocus();

        if (!TextUtils.isEmpty(ndActionUrl)) {
            findViewById(R.id.comment_title).setVisibility(View.VISIBLE);
            EditText title = (EditText) findViewById(R.id.editText_title);
            title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        AppUtils.hideKeyboard(v);
                    }
                }
            });
            title.clearFocus();
        }
    }

    private void comment() {
        // A null URL means getUrl has already shown its own toast, so nothing further happens.
        final String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            // The guard only avoids a second waiting indicator; a repeated tap still sends another
            // request.
            if (!isWaiting()) {
                showWaiting(false, 1, true);
            }
            ndComment(url, getPostParams());
        }
    }

    private void ndComment(String url, byte[] data) {
        mDataPullover = new NdDataHandler();
        mDataPullover.postAsync(NdDataHandler.RequestType.ACT, 7001, url, NdActionData.class, null,
                null, new ResultCallback<NdActionData>() {

                    @Override
                    public void onResult(int returnCode, NdActionData result, NdDataHandler.RequestParams params) {
                        // The indicator is hidden before any branch, so a null result ends with no
                        // message at all.
                        hideWaiting();
                        if (result != null) {
                            if (result.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                                // A success state splits three ways: isActionNewStatus true is a
                                // success, false with an errorMessage opens the dialog, and false
                                // without one is a failure toast.
                                if (result.isActionNewStatus) {
                                    Message msg = toCommentHandler.obtainMessage(MSG_COMMENT_SUCCESSED, result.message);
                                    toCommentHandler.sendMessage(msg);
                                } else {
                                    if (!TextUtils.isEmpty(result.errorMessage)) {
                                        // Show the server's error message, whose links can be followed
                                        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
                                                CommentActivity.this);
                                        builder.setTitle(R.string.hite_humoral);
                                        TextView mTextView = new TextView(CommentActivity.this);
                                        mTextView.setScrollContainer(true);
                                        mTextView.setTextSize(15);
                                        mTextView.setTextColor(getResources().getColor(R.color.uniform_black));
                                        mTextView.setLinkTextColor(getResources().getColor(R.color.comment_text_link));
                                        mTextView.setHighlightColor(getResources().getColor(R.color.transparent));
                                        mTextView.setPadding(AppUtils.dpToPx(19), AppUtils.dpToPx(7), AppUtils.dpToPx(15),
                                                AppUtils.dpToPx(17));
                                        builder.setView(mTextView);
                                        builder.setNegativeButton(R.string.know, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppUtils.hideKeyboard(commentMain);
                                                if (finishHandler != null) {
                                                    finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
                                                }
                                            }
                                        });
                                        // The dialog is created before its text is set because
                                        // LinkClickHandler needs the created dialog to dismiss it;
                                        // nothing is shown once the activity is finishing.
                                        if (!isFinishing()) {
                                            CommonDialog dialog = builder.create();
                                            mTextView.setText(HtmlUtils.fromHtml(result.errorMessage, null,
                                                    new LinkClickHandler(dialog)));
                                            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
                                            dialog.show();
                                        }
                                    } else {
                                        Message msg = toCommentHandler.obtainMessage(MSG_COMMENT_FAILED, result.message);
                                        toCommentHandler.sendMessage(msg);
                                    }
                                }
                            } else {
                                // Any non-success state shows the server's errMsg directly,
                                // bypassing toCommentHandler.
                                ToastUtil.showTextWithGravity(result.errMsg, Gravity.CENTER, Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    @Override
                    public void onProgress(int current, int total, NdDataHandler.RequestParams params) {
                        // Every progress callback posts a failure with no text, so
                        // toCommentHandler shows the generic comment_failed string.
                        toCommentHandler.sendEmptyMessage(MSG_COMMENT_FAILED);
                    }
                }, data);
    }

    /**
     * Checks the entered text and builds the request url; returns null when the text is not valid.
     */
    private String getUrl() {
        String url = null;

        String title = ((EditText) commentMain.findViewById(R.id.editText_title)).getText().toString();
        // Both empty text and text such as three spaces get the minimum-length toast and a null
        // return.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim())) {
            ToastUtil.showResWithGravity(R.string.comment_content_min_hint, Gravity.CENTER, Toast.LENGTH_SHORT);
            return url;
        } else {
            // Without ndActionUrl, url is never assigned, so every path returns null and only a
            // toast can result.
            if (TextUtils.isEmpty(ndActionUrl)) {
                if (title.trim().length() > CONTENT_LIMIT_MAX_READ) {
                    ToastUtil.showResWithGravity(R.string.comment_content_max_hint_read, Gravity.CENTER, Toast.LENGTH_SHORT);
                    return url;
                }
            } else {
                if (title.trim().length() > CONTENT_LIMIT_MAX) {
                    ToastUtil.showResWithGravity(R.string.comment_content_max_hint, Gravity.CENTER, Toast.LENGTH_SHORT);
                    return url;
                }
                // The same text is read again untrimmed: 60 characters pass the 5000 check on the
                // line above but fail this 50 check.
                String titleStr = ((EditText) commentMain.findViewById(R.id.editText_title)).getText().toString();
                if (!TextUtils.isEmpty(titleStr) && !TextUtils.isEmpty(titleStr.trim())) {
                    if (titleStr.length() > TITLE_LIMIT_MAX) {
                        ToastUtil.showResWithGravity(R.string.comment_title_max_hint, Gravity.CENTER, Toast.LENGTH_SHORT);
                        return null;
                    }
                }
            }
            if (!TextUtils.isEmpty(ndActionUrl)) {
                // Appends "&score=5" literally to the extra's URL before UrlUtils.withCommonParams
                // adds its parameters.
                url = UrlUtils.withCommonParams(new StringBuffer(ndActionUrl).append("&score=5").toString());
            }
        }

        return url;
    }

    private byte[] getPostParams() {
        byte[] data = null;
        final String title = ((EditText) commentMain.findViewById(R.id.editText_title)).getText().toString();
        try {
            // The one-argument URLEncoder.encode uses the platform default charset; any exception
            // leaves data null, and ndComment still posts with that null body.
            data = MultipartEncoder.buildMultipartBody(new MultipartEncoder.MultipartPart("content", URLEncoder.encode(title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Keeps the dialog so a link tap can close it before leaving the activity.
     */
    private class LinkClickHandler implements LinkSpan.LinkClickListener {

        private CommonDialog dialog;

        public LinkClickHandler(CommonDialog dialog) {
            super();
            this.dialog = dialog;
        }

        @Override
        public void onLinkClick(View v, String href) {
            // The href is passed unchanged to installApk; the activity then finishes directly,
            // without the 200 ms delay the other exits use.
            AppUtils.installApk(CommentActivity.this, href);
            if (dialog != null) {
                dialog.dismiss();
            }
            finish();
        }
    }

    /**
     * Created during field initialisation with no Looper argument, so it binds to the looper of
     * the thread constructing the activity, the main thread; hideWaiting runs for every message
     * code.
     */
    private Handler toCommentHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            hideWaiting();
            switch (msg.what) {
                case MSG_COMMENT_FAILED: {
                    // The text is optional: onProgress posts FAILED with no obj, so the fallback
                    // string is used.
                    String message = null;
                    Object obj = msg.obj;
                    if (obj != null) {
                        message = (String) obj;
                    }
                    if (TextUtils.isEmpty(message)) {
                        ToastUtil.showResWithGravity(R.string.comment_failed, Gravity.CENTER, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showTextWithGravity(message, Gravity.CENTER, Toast.LENGTH_SHORT);
                    }
                }
                    break;
                case MSG_COMMENT_SUCCESSED: {
                    String message = null;
                    Object obj = msg.obj;
                    if (obj != null) {
                        message = (String) obj;
                    }
                    if (TextUtils.isEmpty(message)) {
                        ToastUtil.showResWithGravity(R.string.comment_successed, Gravity.CENTER, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showTextWithGravity(message, Gravity.CENTER, Toast.LENGTH_SHORT);
                    }
                    // This is the only assignment, so the finish event carries a non-null Bundle
                    // only after a successful comment.
                    mEventArgs = new Bundle();
                    AppUtils.hideKeyboard(commentMain);
                    // The finish is queued after the toast and keyboard hide rather than called in
                    // place, matching the other delayed exits.
                    finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
                }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private Handler finishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMMENT_FINISH: {
                    finish();
                }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private void doBack() {
        // Any character counts, whitespace included; showDialog(0) then asks before the text is
        // thrown away.
        boolean isEmpty = TextUtils.isEmpty(((EditText) findViewById(R.id.editText_title)).getText().toString());
        if (!isEmpty) {
            showDialog(0);
        } else {
            AppUtils.hideKeyboard(commentMain);
            finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
        }
    }

    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.space: {
                    // Routes through onKeyDown with a synthetic back event, so a tap on space
                    // follows the same path as the hardware back key.
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and returns true, so the framework never closes the activity on
        // its own; doBack decides.
        boolean isProcess = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                doBack();
                isProcess = true;
                break;

            default:
                isProcess = super.onKeyDown(keyCode, event);
                break;
        }
        return isProcess;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so any id builds the same discard confirmation; as a managed dialog,
        // Activity reuses it after the first build.
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hite_humoral)
                .setMessage(R.string.comment_content_back).setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.hideKeyboard(commentMain);
                        // Confirming follows the same hide-keyboard-then-delayed-finish path as
                        // backing out with an empty field.
                        finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void enterAnimation() {
        // Passing 0 for both resources turns off the transition animation on entry and, below, on
        // exit.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void exitAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        // Runs on every call, including the direct call from LinkClickHandler, and sends one event
        // per call after the superclass has finished the activity.
        super.finish();
        if (!TextUtils.isEmpty(commentAction)) {
            EventBus.sendEvent(this, commentAction, mEventArgs, true);
        }
    }
}
