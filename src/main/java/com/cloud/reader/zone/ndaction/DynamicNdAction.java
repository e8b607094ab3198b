/*
 * Fetches an instruction string from the request URL with a GET and runs the action it names. A
 * reply starting with "action" is taken whole as the action URL. A reply starting with "msg"
 * carries a message and, after "$$", an action URL. With a message, a main-thread dialog asks
 * first and confirm runs the action; without one, the action runs at once. The web view is kept in
 * a field so the dialog's confirm handler can reach it later.
 */
package com.cloud.reader.zone.ndaction;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.logging.Logger;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

public class DynamicNdAction extends BaseNdAction {

    /**
     * Equals 4, so the message starts at index 4; the prefix test checks only "msg", so the
     * character at index 3 is skipped whatever it is.
     */
    private static final int MSG_PREFIX_LENGTH = "msg".length() + ":".length();

    private static final int SEPARATOR_LENGTH = "$$".length();

    private WebView webView;

    /**
     * Stays null unless parseAction reads a "msg" reply; a non-empty value sends runWithView
     * through the confirm dialog instead of running at once.
     */
    private String message = null;

    private String actionUrl = null;

    /**
     * Tied to the main looper, so the dialog for message 4501 is built on the main thread
     * whichever thread sends it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4501:
                    CommonDialog.AlertDialogBuilder builder =
                            new CommonDialog.AlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.msg_title).setMessage(message)
                            .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    // The action runs before the dialog is dismissed; the negative
                                    // button only cancels the dialog.
                                    runAction(webView);
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    break;
            }
        }
    };

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        super.runWithView(webView, request);
        this.webView = webView;
        String result = DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).fetchString(request.getUrl(),
                -1);
        // An empty or null reply returns -1 and leaves message and actionUrl untouched; any
        // non-empty reply returns 0, even one that names no action.
        if (!TextUtils.isEmpty(result)) {
            parseAction(result);
            if (!TextUtils.isEmpty(message)) {
                handler.sendEmptyMessage(4501);
            } else {
                runAction(webView);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Parses actionUrl after the "action:" prefix and creates the matching action for the current
     * activity. A null request or an unknown action name does nothing, and any Throwable is
     * logged.
     */
    private void runAction(WebView webView) {
        try {
            ActionRequest request =
                    ActionRequest.parseWithPrefix(this.actionUrl, "action:");
            if (request != null) {
                BaseNdAction action = BaseNdAction.createAction(getActivity(), request.getAction());
                if (action != null) {
                    action.setActivity(getActivity());
                    action.perform(webView, request, false);
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * For example, "msg:Hi$$action:x" sets message "Hi" and actionUrl "action:x". "msg:Hi" sets
     * only the message. "msg$$x" has its separator at 3, below 4, so it only shows the msg_error
     * toast.
     */
    private void parseAction(String actionResult) {
        if (actionResult.startsWith("msg")) {
            int separatorIndex = actionResult.indexOf("$$");
            if (separatorIndex < 0) {
                message = actionResult.substring(MSG_PREFIX_LENGTH);
            } else {
                if (separatorIndex >= MSG_PREFIX_LENGTH) {
                    message = actionResult.substring(MSG_PREFIX_LENGTH, separatorIndex);
                    actionUrl = actionResult.substring(separatorIndex + SEPARATOR_LENGTH);
                } else {
                    ToastUtil.showResShort(R.string.msg_error);
                }
            }
        } else {
            // A reply with neither prefix changes neither field, so runAction uses whatever
            // actionUrl already held.
            if (actionResult.startsWith("action")) {
                actionUrl = actionResult;
            }
        }
    }
}
