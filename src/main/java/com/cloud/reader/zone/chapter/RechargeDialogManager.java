/*
 * Shows a recharge dialog built from an ApiResult and runs the action behind each option in it.
 * showRechargeDialog builds the dialog, fillDialogContent lays the guide items out three per row,
 * and each item gets an ActionClickListener that dispatches on its action type. Every known action
 * ends in finishPayFlow, either directly or from a callback, which dismisses the dialog, hides the
 * waiting indicator, calls the PayCallback and then finishes or notifies the host activity. One
 * shared instance holds lastShowTime, which drops builds less than a second apart, and
 * dialogShowing, which tracks whether the dialog is up.
 */
package com.cloud.reader.zone.chapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.ResultItem;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.net.NdDataHandler;
import com.cloud.reader.common.net.ResultCallback;
import com.cloud.reader.home.SignService;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.novelzone.TROChapterActivity;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.image.ImageProtocol;

import java.util.ArrayList;

public class RechargeDialogManager {

    /**
     * Time of the last build; showRechargeDialog returns null for any call within 1000 ms of it.
     */
    private long lastShowTime;
    /**
     * True from creating a dialog for a live activity until that dialog is dismissed; left
     * unchanged when show is false.
     */
    private boolean dialogShowing = false;

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    private RechargeDialogManager() {
    }

    public static RechargeDialogManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The instance is created when getInstance first touches this holder class.
     */
    private static final class SingletonHolder {
        private static final RechargeDialogManager instance = new RechargeDialogManager();
    }

    /**
     * Returns null when apiResult is null or the last build was under a second ago. With show
     * false no dialog is created: the content is still filled and the builder is returned for the
     * caller to use, and option clicks then have no dialog to dismiss.
     */
    public CommonDialog.AlertDialogBuilder showRechargeDialog(final Activity activity, ApiResult apiResult, final DialogInterface.OnClickListener listener, PayCallback callback, boolean show) {
        CommonDialog.AlertDialogBuilder dlgBuilder = null;
        CommonDialog dialog = null;
        if (apiResult != null && System.currentTimeMillis() - lastShowTime > 1000) {
            dlgBuilder = new CommonDialog.AlertDialogBuilder(activity);
            dlgBuilder.setTitle(apiResult.getDialogTitle());
            dlgBuilder.setNegativeButton(R.string.close, listener);
            // 返回键等同于点击关闭按钮
            dlgBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key-down of back calls the close listener, with which 0; returning
                    // false leaves the dialog's own back handling in place.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        listener.onClick(dialog, 0);
                    }
                    return false;
                }
            });
            View contentView = View.inflate(activity, R.layout.dialog_recharge, null);
            dlgBuilder.setView(contentView);
            if (show) {
                // Set before the content is filled and before show, so it already reads true while
                // the options are being laid out.
                dialogShowing = !(activity == null || activity.isFinishing());
                dialog = dlgBuilder.create();
            }
            layoutAndShow(activity, contentView, apiResult, dialog, callback);
            // Shown only after the content is filled; a finishing activity gets no dialog, though
            // the throttle time is still updated.
            if (!(activity == null || activity.isFinishing()) && dialog != null) {
                dialog.show();
                // This listener is the only place that clears dialogShowing, and the dismiss in
                // finishPayFlow reaches it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
            }
            lastShowTime = System.currentTimeMillis();
        }
        return dlgBuilder;
    }

    public interface PayCallback {
        void onComplete();
    }

    /**
     * 布局和显示
     */
    private void layoutAndShow(Activity activity, View contentView, ApiResult apiResult, CommonDialog dialog, PayCallback callback) {
        fillDialogContent(activity, contentView, apiResult, dialog, callback);

        // From showRechargeDialog the dialog is not showing yet at this point, so the layout
        // update only applies to a dialog already on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.updateLayout();
        }
    }

    /**
     * 填充对话框内容
     */
    private void fillDialogContent(Activity activity, View root, ApiResult apiResult, CommonDialog dialog, PayCallback callback) {
        if (activity == null || root == null || apiResult == null) {
            return ;
        }
        // 禁止点击
        root.findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // 标题
        ((TextView) root.findViewById(R.id.title)).setText(
                apiResult.getTitle());
        // 广告提示
        TextView adTipsView = (TextView) root.findViewById(R.id.ad_tips);
        adTipsView.setText(apiResult.getAdTips());
        // Tip views use GONE when their text is empty, so they take no space.
        adTipsView.setVisibility(!TextUtils.isEmpty(apiResult.getAdTips()) ? View.VISIBLE : View.GONE);
        // 最下面文字
        TextView bottomTipsView = (TextView) root.findViewById(R.id.bottom_tips);
        bottomTipsView.setText(apiResult.getBottomTips());
        bottomTipsView.setVisibility(!TextUtils.isEmpty(apiResult.getBottomTips()) ? View.VISIBLE : View.GONE);
        // 操作引导
        LinearLayout guide = (LinearLayout) root.findViewById(R.id.guide);
        ArrayList<ResultItem> items = apiResult.getGuideItems();

        // Without guide items the title and tips are still set, but the guide stays empty.
        if (items == null || items.isEmpty()) {
            return;
        }

        int size = items.size();
        // Ceiling of size / 3: 7 items give 3 rows, the last with one item and two placeholders.
        int rowCount = size % 3 == 0 ? size / 3 : size / 3 + 1;
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 spacers between columns split the spare width, spreading the three items across
        // the row.
        boxParams.weight = 1;
        for (int row = 0; row < rowCount; ++row) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP;
            // 15 dp between rows, none above the first.
            layoutParams.topMargin = row == 0 ? 0 : AppUtils.dpToPx(15.0F);
            guide.addView(rowLayout, layoutParams);

            for (int column = 0; column < 3; ++column) {
                View item = null;
                int index = row * 3 + column;
                ResultItem resItem = index < size ? items.get(index) : null;

                if (resItem != null) {
                    item = createItemView(activity, resItem);
                    item.setTag(resItem);
                    // The click runs this item's action type and url with the same activity,
                    // dialog and callback for every item.
                    item.setOnClickListener(new ActionClickListener(activity, dialog, resItem.getActionType(),
                            resItem.getActionUrl(), callback));
                }

                // Empty cells get an INVISIBLE item, which keeps its space, so the last row lines
                // up with the full rows.
                if (item == null) {
                    item = createItemView(activity, null);
                    item.setVisibility(View.INVISIBLE);
                }
                rowLayout.addView(item, itemParams);

                // Two spacers per row: between columns 0 and 1, and between 1 and 2.
                if (column != 2) {
                    LinearLayout box = new LinearLayout(activity);
                    rowLayout.addView(box, boxParams);
                }
            }
        }
    }

    /**
     * 创建对话框item
     */
    private View createItemView(Activity activity, ResultItem resultItem) {
        View item = View.inflate(activity, R.layout.dialog_recharge_item, null);
        // A null resultItem gives the bare layout used as a placeholder.
        if (resultItem != null) {
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            ImageProtocol.getInstance().loadUrl(resultItem.getIconUrl()).into(icon);
            ImageView best = (ImageView) item.findViewById(R.id.last_flag);
            // The last-used mark shows only for the option flagged as last used.
            best.setVisibility(resultItem.isLastUsed() ? View.VISIBLE : View.GONE);
            ((TextView) item.findViewById(R.id.name)).setText(resultItem.getName());
        }
        return item;
    }

    /**
     * 签到
     */
    private void loginAndRetry(final Activity activity, final CommonDialog dialog, final PayCallback callback) {
        // Success and failure both end the flow the same way, so the dialog closes whatever the
        // result.
        SignService.getInstance().requestSign(activity, new SignService.SignCallback() {
            @Override
            public void onSuccess(NdActionData data) {
                finishPayFlow(activity, dialog, callback);
            }

            @Override
            public void onFailure(NdActionData data) {
                finishPayFlow(activity, dialog, callback);
            }
        });
    }

    /**
     * 显示等待
     */
    private void showWaitingIfNeeded(Activity activity) {
        // Only BaseActivity hosts get a waiting indicator; finishPayFlow hides it under the same
        // check.
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).showWaiting(0);
        }
    }

    /**
     * 支付流程完成
     */
    private void finishPayFlow(Activity activity, CommonDialog dialog, PayCallback callback) {
        // Order: dismiss, which clears dialogShowing, hide the waiting indicator, call the
        // callback, then act on the host.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideWaiting();
        }
        if (callback != null) {
            callback.onComplete();
        }
        // A TROChapterActivity host is closed; a TextViewerActivity host is told the payment
        // failed and has its dialog flag cleared; other hosts get nothing more.
        if (activity != null && activity instanceof TROChapterActivity) {
            activity.finish();
        } else if (activity != null && activity instanceof TextViewerActivity) {
            ((TextViewerActivity) activity).onPayFail();
            ((TextViewerActivity) activity).setDialogShow(false);
        }
    }

    /**
     * Inner class, so it can call the manager's private flow methods; keeps the activity, dialog,
     * action type, url and callback given when the item was bound.
     */
    class ActionClickListener implements View.OnClickListener {

        private Activity activity;
        private CommonDialog dialog;
        private int actionType;
        private String url;
        private PayCallback callback;

        public ActionClickListener(Activity activity, CommonDialog dialog, int actionType, String url, PayCallback callback) {
            this.activity = activity;
            this.dialog = dialog;
            this.actionType = actionType;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            // Action types 0 to 5 are handled; any other value does nothing and leaves the dialog
            // open.
            switch (actionType) {
                case 0: {
                    showWaitingIfNeeded(activity);
                    Intent intent = new Intent(activity, ShowInfoBrowserActivity.class);
                    // The url gets the common parameters and goes under the extra key
                    // code_visit_url; the flow ends right after the browser starts, not when it
                    // returns.
                    intent.putExtra("code_visit_url", UrlUtils.withCommonParams(url));
                    activity.startActivity(intent);
                    finishPayFlow(activity, dialog, callback);
                    break;
                }
                case 1: {
                    showWaitingIfNeeded(activity);
                    // Asynchronous request; the flow ends from its callbacks, not here.
                    new NdDataHandler().requestAsync(NdDataHandler.RequestType.ACT, 7001, UrlUtils.withCommonParams(url),
                            NdActionData.class, null, null, new ResultCallback<NdActionData>() {
                                @Override
                                public void onResult(int what, NdActionData result, NdDataHandler.RequestParams params) {
                                    finishPayFlow(activity, dialog, callback);
                                }

                                @Override
                                public void onProgress(int what, int percent, NdDataHandler.RequestParams params) {
                                    finishPayFlow(activity, dialog, callback);
                                    Logger.debug(what);
                                }
                            }, true);
                    break;
                }
                case 2: {
                    showWaitingIfNeeded(activity);
                    // The url is dispatched as an action and the flow ends at once.
                    ActionDispatcher.create(activity).dispatch(url, true);
                    finishPayFlow(activity, dialog, callback);
                    break;
                }
                case 3: {
                    // The click does anything only when AppUtils.isActionEnable returns true for this
                    // view.
                    if (AppUtils.isActionEnable(v.hashCode(), 1000)) {
                        // Here the flow ends only from the requestSign callbacks, so the waiting
                        // indicator stays up until that request answers.
                        showWaitingIfNeeded(activity);
                        loginAndRetry(activity, dialog, callback);
                    }
                    break;
                }
                case 4: {
                    showWaitingIfNeeded(activity);
                    // Types 4 and 5 run the same code: open recharge with the url, then end the
                    // flow.
                    ActionDispatcher.create(activity).openRecharge(url);
                    finishPayFlow(activity, dialog, callback);
                    break;
                }
                case 5: {
                    showWaitingIfNeeded(activity);
                    ActionDispatcher.create(activity).openRecharge(url);
                    finishPayFlow(activity, dialog, callback);
                    break;
                }
            }
        }
    }
}
