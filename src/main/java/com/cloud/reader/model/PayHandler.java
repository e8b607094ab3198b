/*
 * Drives a chapter purchase as a chain of numbered steps posted to this handler on the main
 * looper, so each step runs on the UI thread after the one before. startVerify posts 5000. Each
 * step then posts the next code through sendStep or nextStep, or waits for a dialog, the login
 * gate or a background task whose callback posts the next step. Query and download results pass
 * through dispatchResult, which stores them in resultBundle under "code_result_message" and picks
 * the next step from the result code. Later steps read that stored result back. The failure and
 * error paths converge on 4900 (onPayError); completion comes through 4800 or 5000 (onPayReady).
 */
package com.cloud.reader.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.download.DownloadTask;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.NumberUtils;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.chapter.ChapterSaleMenu;
import com.cloud.reader.zone.chapter.RechargeDialogManager;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.novelzone.TROChapterActivity;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

/**
 * 类描述：支付异步执行者，用于处理支付的整个工作流程
 */
public abstract class PayHandler extends Handler {
    /**
     * Folder that download tasks are written into. It is set by setDownloadPath, or replaced in
     * step 5300 from the server's pay type when the order count is 0.
     */
    private String downloadPath;
    private Activity activity;
    private OrderInfo orderInfo;
    /**
     * Holds the latest ApiResult under "code_result_message". Only dispatchResult writes it, and
     * the dialog and error steps read it, so each step shows the result of the query or download
     * that led to it.
     */
    private Bundle resultBundle = new Bundle();
    /**
     * Code of the step last posted. nextStep adds 100 to it, so it must already hold a real step
     * code.
     */
    public int errorCode = Integer.MIN_VALUE;

    /**
     * Order state captured at bind time. Step 6700 tests it for 8, and the paid paths set it to 4.
     */
    private int payStatus;
    /**
     * Allows one re-login for sub-code 4 in step 6300 before giving up with 6500. It is reset at
     * 4800, 4900 and 5000.
     */
    private int sessionRetryCount;
    /**
     * Custom confirm dialog from showPayDialog. It is kept so its buttons can dismiss it and so a
     * new dialog can replace one still showing.
     */
    private CommonDialog payDialog;
    /**
     * Allows one recharge dialog for sub-code 10 in step 6300 before giving up with 6500.
     */
    private int rechargeRetryCount;
    /**
     * When true, step 5200 skips the custom confirm dialog for count-6 orders and goes straight to
     * the purchase query.
     */
    private boolean skipCheck = false;

    /**
     * 设置是否跳过预检
     */
    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    /**
     * 第一步：初始化支付
     *
     * @param activity  当前窗口
     * @param orderInfo 当前订单
     */
    public PayHandler(Activity activity, OrderInfo orderInfo) {
        // The main looper makes every step run on the UI thread, which the dialogs, toasts and
        // activity calls in handleMessage need.
        super(Looper.getMainLooper());
        this.bindOrder(activity, orderInfo);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 4800:
                //完成流程，执行复位操作
                this.orderInfo.setStatus(4);
                this.resetRetries();
                this.onPayReady(this.orderInfo);
                break;
            case 4900:
                //支付失败或取消
                ApiResult errorResult = this.resultBundle.getParcelable("code_result_message");
                if (errorResult == null) {
                    errorResult = new ApiResult(-90);
                }
                this.resetRetries();
                this.onPayError(errorResult, this.orderInfo);
                break;
            case 5000:
                //启动初始化
                this.resetRetries();
                // When the subclass reports the order already payable, the flow ends without login
                // or query. Otherwise nextStep moves 5000 to 5100.
                if (this.checkPayable(this.orderInfo)) {
                    this.errorCode = 4800;
                    this.onPayReady(this.orderInfo);
                } else {
                    this.nextStep();
                }
                break;
            case 5100:
                //第二步：检查当前用户的登录状态，若没登录则启动登录操作，成功之后继续
                if (orderInfo.getState() == 1 || orderInfo.getState() == 4) {
                    sendStep(5300);
                } else {
                    LoginGate.getInstance().requireLogin(this.activity, new com.cloud.reader.zone.account.LoginGate.LoginCallback() {
                        @Override
                        public void onSessionReady() {
                            // errorCode still holds 5100 here, so nextStep posts 5200, the confirm
                            // step.
                            nextStep();
                        }

                        @Override
                        public void showNetError(boolean b) {
                            // A network error during login ends the flow with a -90 error.
                            super.showNetError(b);
                            ApiResult result = new ApiResult(-90);
                            onPayError(result, orderInfo);
                        }
                    });
                }
                break;
            case 5200:
                // Only orders with code 0 and state 8 ask the user to confirm a charge; any other
                // order goes straight to the query.
                if (this.orderInfo.getCode() == 0 && this.orderInfo.getState() == 8) {

                    if (this.orderInfo.getCount() == 6) {

                        // The custom dialog shows unless skipCheck is set. It then shows only when
                        // no purchase flag is saved for this book type and chapter, or when the
                        // book type is cent-priced, so cent-priced orders ask every time.
                        if (!skipCheck
                                && (!AppUtils.getPurchaseFlag(orderInfo.getBookType(), orderInfo.getChapterId())
                                || LoaderFacade.isCentPriced(orderInfo.getBookType()))) {
                            // getPayUrl is passed as buildPayMessage's useTemplate flag. Only the
                            // literal "true" switches the text to the getSource template filled
                            // with the parts of getExtra.
                            String originPrice = orderInfo.getPayUrl();
                            String priceText = formatPrice(orderInfo);
                            String centerHint = orderInfo.getSource();
                            String highlightHint = orderInfo.getExtra();
                            String message = buildPayMessage(activity, originPrice, priceText, centerHint, highlightHint);
                            // Reader mode: hide loading, show pay dialog
                            if (this.activity instanceof TextViewerActivity) {
                                TextViewerActivity reader = (TextViewerActivity) this.activity;
                                reader.hideLoadWait();
                            }
                            showPayDialog(message);
                        } else {
                            this.sendStep(5300);
                        }
                    } else {
                        // Orders whose count is not 6 get a plain alert. Its text is the hint when
                        // one is set, otherwise the built message; pay posts 5300, while cancel or
                        // back posts 4900.
                        String msgPay = buildPayMessage(activity, orderInfo.getPayUrl(),
                                orderInfo.getPriceText(),
                                orderInfo.getSource(),
                                orderInfo.getExtra());

                        String msgBuy = msgPay;
                        if (!TextUtils.isEmpty(orderInfo.getHint())) {
                            msgBuy = orderInfo.getHint();
                        }

                        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this.activity);
                        builder.setTitle(R.string.hite_humoral).setMessage(msgBuy).setPositiveButton(R.string.button_pay, this.confirmListener).setNegativeButton(R.string.cancel, this.cancelListener);
                        builder.setOnKeyListener(this.keyListener);
                        builder.show();
                    }
                } else {
                    sendStep(5300);
                }
                break;
            case 5300:
                // Show loading spinner
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showWaiting(0);
                }

                PurchaseHelper.PurchaseQueryTask qTask = PurchaseHelper.createQueryTask(new PurchaseHelper.PurchaseCallback() {
                    @Override
                    public void onResult(ApiResult apiResult) {
                        if (apiResult != null) {
                            // Only for count 0 does the pay type from the server replace the
                            // order's, and the download folder then follows that type.
                            if (orderInfo.getCount() == 0) {
                                int newType = apiResult.getPayType();
                                orderInfo.setPayType(newType);
                                downloadPath = DownloadTask.folderForType(newType);
                            }
                        }
                        orderInfo.setNote(apiResult.getNote());
                        // Routing happens before the spinner is hidden; the step it chooses runs
                        // later, as a separate message.
                        dispatchResult(apiResult);

                        // hide loading
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).hideWaiting();
                        }
                    }

                    @Override
                    public void onItemReady(String s, String s1, int i) {
                        // NO-OP for query task
                    }
                });
                qTask.setActivity(activity); // attach activity as context
                qTask.execute(new OrderInfo[]{orderInfo});
                break;
            case 5400:
                // Offers a retry from the confirm step (5200) or a cancel with 4900, and shows the
                // stored result.
                final PurchaseHelper.PurchaseDialogBuilder retryDialog = new PurchaseHelper.PurchaseDialogBuilder(this.activity);

                ApiResult result5400 = this.resultBundle.getParcelable("code_result_message");
                retryDialog.setPositiveButton(R.string.try_again, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendStep(5200);
                        dialog.dismiss();
                    }
                });
                retryDialog.setNegativeButton(R.string.common_button_cancel_2, this.cancelListener);

                //显示重新支付提示框
                retryDialog.buildDialog(R.string.hite_humoral, result5400, R.string.payment_again).show();

                break;
            case 5500:
                // A state-8 order whose count is not 6 records the bought chapter ids and checks
                // the order state, then downloads. Cent-priced books download directly; others
                // download after a success dialog.
                if (orderInfo.getState() == 8 && orderInfo.getCount() != 6) {
                    PurchaseHelper.addChapterIds(orderInfo.getChapterId(), orderInfo.getBookType(), orderInfo.getRetryTimes(), orderInfo.getPrice());
                    PurchaseHelper.validateOrderState(orderInfo);


                    if (LoaderFacade.isCentPriced(this.orderInfo.getBookType())) {
                        requestDownload(true);
                    } else {
                        PurchaseHelper.PurchaseDialogBuilder successDialog = new PurchaseHelper.PurchaseDialogBuilder(this.activity);

                        ApiResult result5500 = this.resultBundle.getParcelable("code_result_message");
                        successDialog.setPositiveButton(R.string.common_btn_confirm, new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestDownload(true);
                            }
                        });
                        // Cancelling the success dialog still marks the order paid and reports
                        // onPayResult, but starts no download.
                        successDialog.setNegativeButton(R.string.common_button_cancel_2, this.rechargeCancelListener);

                        CommonDialog.AlertDialogBuilder successBuilder = successDialog.buildDialog(R.string.hite_humoral, result5500, R.string.payment_seccuss);
                        // A failure to show the dialog is only logged, and the flow stops at this
                        // step.
                        try {
                            successBuilder.show();
                        } catch (Exception exception) {
                            Logger.debug(exception);
                        }
                    }
                    break;
                } else {
                    // Other orders skip the dialog. Only count 6 marks the order paid before
                    // downloading.
                    requestDownload(orderInfo.getCount() == 6);
                    break;
                }

            case 6100:
                //下载失败提示
                ApiResult failResult = this.resultBundle.getParcelable("code_result_message");
                String failMessage = failResult.getMessage();
                if (!TextUtils.isEmpty(failMessage)) {
                    Toast.makeText(this.activity, failMessage, 0).show();
                } else {
                    Toast.makeText(this.activity, R.string.download_fail, 0).show();
                }
                this.sendStep(4900);
                break;
            case 6300:
                ApiResult sessionResult = this.resultBundle.getParcelable("code_result_message");
                // Only a -12 result carries a sub-code to act on; a missing or different result
                // fails the flow.
                if (sessionResult != null && sessionResult.getCode() == -12) {
                    String errorSubCode = sessionResult.getResultCode();
                    if (NumberUtils.isNumeric(errorSubCode)) {
                        int errCode = Integer.parseInt(errorSubCode);
                        switch (errCode) {
                            case 4:
                                // The first sub-code 4 in a flow re-runs the login step; a second
                                // one shows the error through 6500.
                                if (this.sessionRetryCount < 1) {
                                    this.sendStep(5100);
                                    ++this.sessionRetryCount;
                                } else {
                                    Logger.error("-- sever sessionId estimate error! --");
                                    this.sendStep(6500);
                                }
                                break;
                            case 10:
                                // The first sub-code 10 in a flow opens the recharge dialog; a
                                // second one shows the error through 6500.
                                if (this.rechargeRetryCount < 1) {
                                    this.sendStep(6400);
                                    ++this.rechargeRetryCount;
                                } else {
                                    Logger.error("-- sever recharg error! --");
                                    this.sendStep(6500);
                                }
                                break;
                            default:
                                this.sendStep(6500);
                        }
                    } else {
                        this.sendStep(6500);
                    }
                } else {
                    this.sendStep(4900);
                }
                break;
            case 6400:
                // Dismissing the recharge dialog fails the flow. It then closes a chapter-list
                // activity, or tells the reader that the payment failed and its dialog is gone.
                OnClickListener dialogClick = new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        sendStep(4900);
                        ApiResult apiResult = resultBundle.getParcelable("code_result_message");
                        if (apiResult != null && apiResult.shouldClose()) {
                            if (activity != null && activity instanceof TROChapterActivity) {
                                activity.finish();
                            } else if (activity != null && activity instanceof TextViewerActivity) {
                                ((TextViewerActivity) activity).onPayFail();
                                ((TextViewerActivity) activity).setDialogShow(false);
                            }
                        } else if (activity != null && activity instanceof TROChapterActivity) {
                            activity.finish();
                        } else if (activity != null && activity instanceof TextViewerActivity) {
                            ((TextViewerActivity) activity).onPayFail();
                            ((TextViewerActivity) activity).setDialogShow(false);
                        }
                    }
                };
                // A finished recharge also ends this flow through 4900 rather than retrying the
                // purchase.
                RechargeDialogManager.PayCallback payCallback = new RechargeDialogManager.PayCallback() {
                    @Override
                    public void onComplete() {
                        sendStep(4900);
                    }
                };

                ApiResult result6400 = this.resultBundle.getParcelable("code_result_message");
                RechargeDialogManager.getInstance().showRechargeDialog(this.activity, result6400, dialogClick, payCallback, true);
                break;
            case 6500:
                //其他原因错误
                PurchaseHelper.showPurchaseError(this.resultBundle.getParcelable("code_result_message"));
                // After the error is shown, the flow fails.
                this.sendStep(4900);
                break;
            case 6600:
                //购买文章session失败
                final PurchaseHelper.PurchaseDialogBuilder sessionDialog = new PurchaseHelper.PurchaseDialogBuilder(this.activity);
                ApiResult result6600 = this.resultBundle.getParcelable("code_result_message");
                sessionDialog.setPositiveButton(R.string.common_btn_confirm, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendStep(4900);
                    }
                });
                // This dialog has only a confirm button, and it fails the flow.
                sessionDialog.buildDialog(R.string.hite_humoral, result6600, R.string.recharge_session_fail).show();
                break;

            case 6700:
                // An order that was in state 8 at bind time gets a failure dialog whose retry
                // returns to the query. Otherwise the query is retried at once.
                if (this.payStatus == 8) {
                    final PurchaseHelper.PurchaseDialogBuilder payFailDialog = new PurchaseHelper.PurchaseDialogBuilder(this.activity);

                    ApiResult result6700 = this.resultBundle.getParcelable("code_result_message");
                    payFailDialog.setPositiveButton(R.string.try_again, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendStep(5300);
                            dialog.dismiss();
                        }
                    });
                    payFailDialog.setNegativeButton(R.string.common_button_cancel_2, this.cancelListener);

                    //显示支付失败的异常提示框
                    payFailDialog.buildDialog(R.string.hite_humoral, result6700, R.string.pay_fail).show();
                } else {
                    this.sendStep(5300);
                }
                break;
            case 6800:
                //开始下载
                if (this.orderInfo.getState() == 4) {
                    this.onPayReady(this.orderInfo);
                }
                // Only a DownloadTask payload, as posted by requestDownload's onItemReady, starts
                // a download.
                if (msg.obj != null && msg.obj instanceof DownloadTask) {
                    if (activity instanceof ShowInfoBrowserActivity) {
                        ActionDispatcher.download(activity, (DownloadTask) msg.obj);
                    } else {
                        ActionDispatcher.download(activity, (DownloadTask) msg.obj);
                    }
                }
                break;
        }
    }

    private void showPayDialog(String message) {
        // The checkbox state lives in an AtomicBoolean so the anonymous listeners can change and
        // read it. It starts checked.
        final AtomicBoolean checked = new AtomicBoolean(true);
        ChapterSaleMenu.CheckChangeListener checkListener = new ChapterSaleMenu.CheckChangeListener() {
            public void onCheckChanged(View checkBox, boolean isChecked) {
                checked.set(isChecked);
            }
        };
        ChapterSaleMenu.ConfirmListener confirm = new ChapterSaleMenu.ConfirmListener() {
            public void onConfirm(View view) {
                if (payDialog != null) {
                    payDialog.dismiss();
                }
                //保存购买方式
                AppUtils.setPurchaseFlag(orderInfo.getBookType(),
                        orderInfo.getChapterId(), checked.get());
                sendStep(5300);
                if (activity != null && activity instanceof TextViewerActivity) {
                    TextViewerActivity reader = (TextViewerActivity) activity;
                    reader.setDialogShow(false);
                }
            }
        };
        ChapterSaleMenu.CancelListener cancel = new ChapterSaleMenu.CancelListener() {
            public void onCancel2(View view) {
                if (payDialog != null) {
                    payDialog.dismiss();
                }
                // Cancel fails the flow and tells the reader that the payment failed.
                sendStep(4900);
                // Reader mode: stop pipeline
                if (activity != null && activity instanceof TextViewerActivity) {
                    TextViewerActivity reader = (TextViewerActivity) activity;
                    reader.onPayFail();
                    reader.setDialogShow(false);
                }
            }
        };
        // Closes a dialog left from an earlier pass through step 5200, so only one is showing.
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }

        payDialog = ChapterSaleMenu.createPayConfirmDialog(activity, message,
                checked.get(),
                checkListener, confirm, cancel,
                orderInfo.getBookType());
    }

    /**
     * Cent-priced books keep the price in cents: "1250" becomes 12.5 and prints as "12.50", using
     * the default locale's decimal mark. Text that is not an integer is logged and returned
     * unchanged, and other books return the price text as is.
     */
    private String formatPrice(OrderInfo order) {
        String price = order.getPriceText();
        if (LoaderFacade.isCentPriced(order.getBookType())) {
            try {
                int cents = Integer.parseInt(price);
                double amount = (double) cents * 0.01D;
                price = String.format(Locale.getDefault(), "%.2f", amount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return price;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     * Starts the flow at step 5000. Call it before nextStep, which counts on errorCode holding a
     * step.
     */
    public void startVerify() {
        this.errorCode = 5000;
        this.sendEmptyMessage(this.errorCode);
    }

    /**
     * Moves to the following step by adding 100, for example 5000 to 5100 or 5100 to 5200.
     */
    public void nextStep() {
        this.errorCode += 100;
        this.sendEmptyMessage(this.errorCode);
    }

    /**
     * Jumps to any step and records it as current, so a later nextStep counts from there.
     */
    public void sendStep(int step) {
        this.errorCode = step;
        this.sendEmptyMessage(this.errorCode);
    }

    public void finishFlow() {
        this.errorCode = 4800;
        this.sendEmptyMessage(this.errorCode);
    }

    /**
     * Stores the result for later steps, then routes it. -90 fails (4900), -14 shows the session
     * dialog (6600), -12 goes to sub-code handling (6300), 0 finishes (4800) and 5 handles a
     * completed payment (5500).
     */
    private void dispatchResult(ApiResult result) {
        this.resultBundle.putParcelable("code_result_message", result);
        switch (result.getCode()) {
            case -90:
                this.sendStep(4900);
                break;
            case -14:
                this.sendStep(6600);

                break;
            case -12:
                this.sendStep(6300);
                break;
            case 0:
                this.finishFlow();
                break;
            case 5:
                this.sendStep(5500);
                break;
            default:
                // For a cent-priced book, any other code with status code 2016 sets the order to
                // state 8 and returns to confirmation (5200). Everything else shows an error
                // (6500).
                if (LoaderFacade.isCentPriced(this.orderInfo.getBookType())
                        && result.getStatusCode() == 2016) {
                    orderInfo.setStatus(8);
                    this.sendStep(5200);
                } else {
                    this.sendStep(6500);
                }
        }
    }

    private void bindOrder(Activity activity, OrderInfo orderInfo) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.payStatus = orderInfo.getState();
    }

    /**
     * With estimateAccount true, the order is marked paid (state 4) and the subclass gets
     * onPayResult before any download starts.
     */
    private void requestDownload(boolean estimateAccount) {
        if (estimateAccount) {
            this.payStatus = 4;
            this.orderInfo.setStatus(this.payStatus);

            ApiResult downloadResult = this.resultBundle.getParcelable("code_result_message");
            if (downloadResult == null) {
                downloadResult = new ApiResult(-90);
            }
            this.onPayResult(downloadResult, this.orderInfo);
        }

        // A free, cent-priced order with no price has nothing to download and finishes at once.
        if (this.orderInfo.isFree()
                && TextUtils.isEmpty(this.orderInfo.getPrice()) &&
                LoaderFacade.isCentPriced(this.orderInfo.getBookType())) {
            this.finishFlow();
        } else {
            // The batch task gets the stored result and the download folder. Each ready item posts
            // a 6800 message, and the task's final result goes through dispatchResult, so code 0
            // ends at 4800.
            ApiResult downloadResult = this.resultBundle.getParcelable("code_result_message");
            //推送下载消息
            PurchaseHelper.createBatchTask(
                    this.activity,
                    this.orderInfo,
                    this.downloadPath,
                    new PurchaseHelper.PurchaseCallback() {

                        @Override
                        public void onItemReady(String filepath, String link, int index) {
                            // The file path, link and index go into the task's link, name and
                            // type fields, with the chapter id as etag. Step 6800 reads the
                            // task back from msg.obj.
                            DownloadTask task = new DownloadTask();
                            task.setLink(filepath);
                            task.setEtag(PayHandler.this.orderInfo.getChapterId());
                            task.setName(link);
                            task.setType(index);
                            PayHandler.this.sendMessage(
                                    PayHandler.this.obtainMessage(6800, task));
                        }

                        @Override
                        public void onResult(ApiResult apiResult) {
                            PayHandler.this.dispatchResult(apiResult);
                        }
                    }).execute(new ApiResult[]{downloadResult});
        }
    }

    private void resetRetries() {
        this.sessionRetryCount = 0;
        this.rechargeRetryCount = 0;
    }

    /**
     * Returns true when the order can be used without paying; step 5000 then ends the flow at once
     * with onPayReady.
     */
    public abstract boolean checkPayable(OrderInfo orderInfo);

    /**
     * Called on step 4900 with the stored result, or with a -90 result, and from the login step on
     * a network error.
     */
    public abstract void onPayError(ApiResult result, OrderInfo orderInfo);

    /**
     * Called when the flow finishes at 4800, when checkPayable passes, and on each download item
     * of an order in state 4.
     */
    public abstract void onPayReady(OrderInfo orderInfo);

    /**
     * Called when requestDownload marks the order paid, or when the success dialog is cancelled.
     */
    public abstract void onPayResult(ApiResult result, OrderInfo orderInfo);

    /**
     * Starts from the pay_need string with the price. Only when useTemplate is exactly "true" does
     * it fill template with templateArgs, and it falls back to pay_need if that gives empty text.
     */
    public static String buildPayMessage(Activity activity, String useTemplate, String price,
                                         String template, String templateArgs) {
        String message = activity.getString(R.string.pay_need, new Object[]{price});
        if ("true".equals(useTemplate)) {
            message = fillPlaceholders(template, templateArgs);
            if (TextUtils.isEmpty(message)) {
                message = activity.getString(R.string.pay_need, new Object[]{price});
            }
        }

        return message;
    }

    /**
     * Splits source on "_" and puts piece i into every "{i}" of fmt. For example, "Pay {0} for
     * {1}" with "12.50_Ch 3" gives "Pay 12.50 for Ch 3". An empty fmt or source returns fmt as is,
     * and a placeholder with no matching piece stays literal.
     */
    public static String fillPlaceholders(String fmt, String source) {
        String result = fmt;
        if (!TextUtils.isEmpty(fmt) && !TextUtils.isEmpty(source)) {
            String[] parts = source.split("_");
            if (parts != null && parts.length > 0) {
                for (int index = 0; index < parts.length; ++index) {
                    // Each piece is quoted as replacement text, so '$' and '\' inside it are
                    // inserted literally.
                    result = result.replaceAll("\\{" + index + "\\}", Matcher.quoteReplacement(parts[index]));
                }
            }
        }

        return result;
    }

    /* 确认购买 */
    private OnClickListener confirmListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            sendStep(5300);
        }
    };
    /* 取消购买或购买失败 */
    private OnClickListener cancelListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            sendStep(4900);
        }
    };
    /* 取消购买或购买失败 */
    public OnKeyListener keyListener = new OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                sendStep(4900);
            }
            return false;
        }
    };
    /**
     * Cancelling the success dialog marks the order paid and reports onPayResult with the stored
     * result, with no download and no further step.
     */
    private OnClickListener rechargeCancelListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            payStatus = 4;
            orderInfo.setStatus(4);

            ApiResult downloadResult = resultBundle.getParcelable("code_result_message");
            if (downloadResult == null) {
                downloadResult = new ApiResult(-90);
            }
            onPayResult(downloadResult, orderInfo);
        }
    };
}
