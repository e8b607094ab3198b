/*
 * Shows a share screen for one book: it takes a ShareContent from the launching intent, shows its
 * title and cover, and posts the typed text with the book id to a server action. When nothing is
 * typed it posts the hint instead. The back key and taps on the space view both go through doback.
 * That method asks for confirmation through the dialog when typed text would be lost, and
 * otherwise hides the keyboard and finishes after a short delay through finishHandler. A
 * successful post uses the same delayed finish, while the friends-circle button hands off to the
 * main reader screen instead.
 */
package com.obnoren.sns.reader;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;
import com.obnoren.sns.ShareContent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class ReaderShareActivity extends BaseActivity {

    /**
     * Intent extra key under which ReaderShareLauncher puts the Serializable ShareContent that
     * onCreate reads back.
     */
    public static final String KEY_SHARE_DATA = "share_data";

    /**
     * Message code for finishHandler; every finish path here except jumpToTimeLine posts it with a
     * 200 ms delay.
     */
    private static final int MSG_COMMENT_FINISH = 2;

    private EditText mEditText;

    private ShareContent mShareData;

    private View mBookFriendComment;

    private ImageView mBookCover;

    private TextView mBookName;

    /**
     * Handles taps outside the share panel; panel_content also uses this listener, but its id
     * matches no case, so only the space view triggers back handling.
     */
    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {

            switch (v.getId()) {
                case R.id.space:
                    // Goes through onKeyDown rather than finish, so a tap outside gets the same
                    // unsent-text check as the back key.
                    ReaderShareActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
                default:
                    break;
            }
        }

    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.send:
                    String edittext = String.valueOf(mEditText.getText());
                    String share = String.valueOf(mEditText.getHint());
                    // An empty field falls back to the hint as the message, e.g. nothing typed
                    // with hint "Great book" sends "Great book".
                    String content = TextUtils.isEmpty(edittext) ? share : edittext;
                    sendShare(mShareData.getBookId(), content);
                    break;
                case R.id.visit_to_friends_circle:
                    jumpToTimeLine();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_share_book_friend);
        // Must run before initView, which reads the title and cover URL from this object.
        mShareData = (ShareContent) getIntent().getSerializableExtra(KEY_SHARE_DATA);
        initView();
    }

    @Override
    protected void enterAnimation() {
        overridePendingTransition(0, 0);

    }

    @Override
    protected void exitAnimation() {
        overridePendingTransition(0, 0);
    }

    private void initView() {
        mBookFriendComment = findViewById(R.id.share_book_friend_comment_main);

        findViewById(R.id.panel_content).setOnClickListener(mOnNavigationClickListener);
        findViewById(R.id.space).setOnClickListener(mOnNavigationClickListener);

        findViewById(R.id.send).setOnClickListener(mOnClickListener);
        mEditText = (EditText) findViewById(R.id.editText_content);

        mBookCover = (ImageView) findViewById(R.id.book_cover);
        mBookName = (TextView) findViewById(R.id.book_name);
        mBookName.setText(getString(R.string.separator_download_book, mShareData.getTitle()));

        // Loads the cover asynchronously with a placeholder; RGB_565 keeps the decoded bitmap at
        // two bytes per pixel.
        ImageProtocol.getInstance()
                .loadUrl(mShareData.getCoverUrl())
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.book_cover_placeholder_big)
                .fit()
                .into(mBookCover);

        findViewById(R.id.visit_to_friends_circle).setOnClickListener(mOnClickListener);
    }

    /**
     * Posts id and content as multipart form fields to the share action URL once common parameters
     * are appended; a waiting indicator covers the request, and each callback hides it first.
     */
    private void sendShare(final String id, String content) {

        StringBuilder builder = new StringBuilder().append("http://service.example/")
                .append("/Service/Api.ashx?act=7001&restype=35&acttype=37");

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("content", content);

        showWaiting(false, 1, true);
        final String url = UrlUtils.withCommonParams(builder.toString());
        HttpProtocol.getInstance().postMultipart(url, params, new ProtocolParser(NdActionData.class), new ResponseCallback<NdActionData>() {

            @Override
            public void onError(String url, Object tag, Exception e) {
                hideWaiting();
                ToastUtil.showResShort(R.string.sns_share_fail);
            }

            @Override
            public void onSuccess(String url, Object tag, Date date, NdActionData data, boolean cache) {
                hideWaiting();
                // Success needs a parsed response, the success result state and isActionNewStatus;
                // only then does the screen close, with the server message preferred over the
                // stock toast.
                if (data != null && data.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                    if (data.isActionNewStatus) {
                        String msg = data.message;
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showShort(msg);
                        } else {
                            ToastUtil.showResShort(R.string.sns_share_success);
                        }
                        doback(true);

                    } else {
                        // The server answered but without a new status, so its message or the
                        // failure toast is shown and the screen stays open.
                        String msg = data.message;
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showShort(msg);
                        } else {
                            ToastUtil.showResShort(R.string.sns_share_fail);
                        }
                    }
                } else {
                    ToastUtil.showResShort(R.string.sns_share_fail);
                }
            }
        });
    }

    // isShared 是否分享成功
    private void doback(boolean isShared) {
        // Only a back press with typed text asks for confirmation; a completed share or an empty
        // field closes straight away.
        if (!isShared && mEditText != null && !TextUtils.isEmpty(String.valueOf(mEditText.getText()))) {
            showDialog(0);
        } else {
            AppUtils.hideKeyboard(mBookFriendComment);
            // finish runs 200 ms after the keyboard hide request instead of in the same step.
            finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here so the default finish never runs; other keys keep the base
        // behaviour.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doback(false);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected boolean finishSpecify() {
        AppUtils.hideKeyboard(mBookFriendComment);
        finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
        return true;
    }

    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMMENT_FINISH:
                    ReaderShareActivity.this.finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        return new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hite_humoral)
                .setMessage(R.string.sns_share_book_friends_back)
                .setPositiveButton(R.string.common_btn_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.hideKeyboard(mBookFriendComment);
                        finishHandler.sendEmptyMessageDelayed(MSG_COMMENT_FINISH, 200);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
    }

    /**
     * 跳转时间轴
     */
    private void jumpToTimeLine() {
        // Reopens the app's CloudReader activity with a time_line extra; REORDER_TO_FRONT brings
        // an existing instance in the task forward instead of stacking a new one. This screen then
        // closes without the delay or keyboard handling.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(getPackageName(), CloudReader.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("time_line", true);
        startActivity(intent);
        finish();
    }
}
