/*
 * Runs the blocking steps that turn a chapter into local content, or an order into a result, for
 * the calling thread. downloadChapter builds an OrderInfo through the cache, starts a PayHandler
 * and waits on a latch until its ready or error callback has filled in the ChapterInfo2. loadOrder
 * looks only at the first order's state and the CmreadSso access token, fetching a token
 * synchronously when none is held, then runs loadWithMinDelay. That method swaps the waiting
 * indicator for a SubscribeDialog through TokenWaiter and waits for it to close. loadOrder waits
 * while dialog work is posted to the UI thread, so it must not run on the UI thread.
 */
package com.cloud.reader.loader.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.data.ChapterInfo2;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.loader.dialog.SubscribeDialog;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.model.PayHandler;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.third.cmread.CmreadException;
import com.third.cmread.CmreadSso;
import com.third.cmread.api.SsoRequest;
import com.third.cmread.order.CmreadOrder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadController {
    /**
     * Blocks until the pay flow finishes, then returns the same chapterinfo2 it was given, with
     * status and content set by the callbacks.
     */
    public ChapterInfo2 downloadChapter(Activity activity, ChapterCache cache, ChapterItem chapterItem, int shelfType, String currentUserId, ChapterInfo2 chapterinfo2) {
        String bookName = chapterItem.getBookName();

        // Uses the book name, or the book id when the name is empty, passed through
        // AppUtils.stripIllegalChars.
        String folder = "/download/" + AppUtils.stripIllegalChars(TextUtils.isEmpty(bookName) ? chapterItem.getBookId() : bookName);
        // For a book "Foo", chapter "Ch1" and ending ".txt", the request path becomes
        // "/download/Foo/Ch1.txt", if stripIllegalChars leaves "Foo" as it is.
        String filename = chapterItem.getChapterName() + chapterItem.getFileEnding();

        OrderInfo task = cache.buildRequest(chapterItem, folder + "/" + filename, shelfType, false);

        task.setFreeFlag(true);

        //阻塞等待下载完成
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean isVerified = new AtomicBoolean(false);

        // Exactly one of onPayReady or onPayError must count the latch down, or the await below
        // never returns.
        PayHandler handler = new PayHandler(activity, task) {
            @Override
            public boolean checkPayable(OrderInfo OrderInfo) {
                return false;
            }

            @Override
            public void onPayReady(OrderInfo task) {
                // The finished file is found through the task token and read back; empty content
                // leaves status and content as they came in.
                String downpath = ChapterPageLoader.resolveLocalFile(task.getToken());
                String content = PathUtil.readLocalContent(downpath);
                if (!TextUtils.isEmpty(content)) {
                    chapterinfo2.setStatus(6);
                    chapterinfo2.setContent(content);
                }
                latch.countDown();
            }

            @Override
            public void onPayResult(ApiResult result, OrderInfo task) {
                // Code 5 records the chapter as bought and flags the verification, which
                // onPayError reads later.
                if (result != null && result.getCode() == 5) {
                    PurchaseHelper.addChapterIds(task.getChapterId(), task.getBookType(), task.getRetryTimes(), task.getPrice());
                    isVerified.compareAndSet(false, true);
                }
            }

            @Override
            public void onPayError(ApiResult result, OrderInfo task) {
                if (result != null && result.getCode() == -11) {
                }
                // Status 14 only when a code-5 result was seen and the task state is 4; any other
                // error gives 16.
                chapterinfo2.setStatus(isVerified.get() && task.getState() == 4 ? 14 : 16);
                latch.countDown();
            }
        };
        handler.setDownloadPath(folder);
        //设置跳过已购判断
        handler.setSkipCheck(true);
        // The latch is released by the handler's callbacks, which may arrive on another thread; an
        // interrupt ends the wait early and returns chapterinfo2 as it stood.
        handler.startVerify();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return chapterinfo2;
    }

    /**
     * Both helpers post to the UI thread and act only when the activity is a BaseActivity; a null
     * activity is a no-op.
     */
    private void hideWaitingOnUi(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof BaseActivity) {
                    ((BaseActivity) activity).hideWaiting();
                }
            }
        });
    }

    private void showWaitingOnUi(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showWaiting(true, 0);
                }
            }
        });
    }

    public ApiResult loadOrder(Activity activity, OrderInfo... task) {
        // -20 is returned when no order is passed; only task[0] is examined, any further orders
        // are ignored.
        ApiResult result = new ApiResult(-20);
        if (task != null && task.length > 0) {
            OrderInfo first = task[0];
            // Orders in state 1 or 4 are reported as code 5 right away, without a dialog or a
            // token.
            if (first.getState() == 1 || first.getState() == 4) {
                result.setCode(5);
            } else if (!TextUtils.isEmpty(CmreadSso.getAccessToken())) {
                result = loadWithMinDelay(activity, first);
            } else {
                // 异步获取
                Logger.error("Async Get CMRead Sso Access Token Fail!");
                UserInfo2 currentUser = SessionManager.getCurrentUser();
                if (currentUser != null) {
                    SsoRequest mSsoRequest = new SsoRequest();
                    CmreadSso.requestSsoToken(currentUser.getUserId(), currentUser.getNickname(), mSsoRequest);
                    // Runs the token request on this thread, so the token is checked again right
                    // after it.
                    mSsoRequest.execute();
                    // 同步获取
                    if (!TextUtils.isEmpty(CmreadSso.getAccessToken())) {
                        result = loadWithMinDelay(activity, first);
                    } else {
                        Logger.error("Sync Get CMRead Sso Access Token Fail!");
                        // Without a token, or with no signed-in user, the result is -12 with extra
                        // "4".
                        result.setCode(-12);
                        result.setExtra(String.valueOf(4));
                    }
                } else {
                    result.setCode(-12);
                    result.setExtra(String.valueOf(4));
                }
            }
        }
        return result;
    }

    /**
     * Hides the waiting indicator while the dialog is up and shows it again afterwards. If the
     * dialog closes after 1200 ms, the thread sleeps another 1800 ms, so the call takes at least
     * 3000 ms. An interrupt during that sleep is swallowed.
     */
    private ApiResult loadWithMinDelay(Activity activity, OrderInfo task) {
        long start = System.currentTimeMillis();
        hideWaitingOnUi(activity);
        TokenWaiter waitProvider = new TokenWaiter(activity, task);
        waitProvider.showDialog();
        ApiResult netResult = waitProvider.getResult();
        showWaitingOnUi(activity);

        // 整个流程至少耗时3秒
        long cost = System.currentTimeMillis() - start;
        if (cost < 3000) {
            try {
                Thread.sleep(3000 - cost);
            } catch (Exception e) {

            }
        }
        return netResult;
    }

    /**
     * 弹出订购对话框，阻塞等待对话框关闭后返回订购结果
     */
    class TokenWaiter implements DialogInterface.OnDismissListener, CmreadOrder.OrderCallback {

        /**
         * Counted down by onDismiss; showDialog waits on it, so the result is read only after the
         * dialog has closed.
         */
        private final CountDownLatch dismissLatch = new CountDownLatch(1);
        /**
         * Starts at -90, so closing the dialog without a success or failure callback reports -90.
         */
        private final ApiResult result = new ApiResult(-90);
        private final Activity activity;
        private final OrderInfo task;

        public TokenWaiter(Activity activity, final OrderInfo task) {
            this.activity = activity;
            this.task = task;
        }

        /**
         * Returns at once when the activity or task is null; otherwise it waits until the dialog
         * is dismissed.
         */
        public void showDialog() {
            if (activity == null || task == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity == null) {
                        return;
                    }
                    // The chapter id is passed with its last three characters stripped, and the
                    // price is passed as empty for free orders.
                    SubscribeDialog mAuthDialog = new SubscribeDialog(activity,
                            LoaderFacade.stripSuffix(task.getChapterId()),
                            task.isFree() ? "" : task.getPrice(),
                            task.getPriceText());
                    mAuthDialog.setOnDismissListener(TokenWaiter.this);
                    mAuthDialog.setCallback(TokenWaiter.this);
                    if (activity != null && !activity.isFinishing()) {
                        mAuthDialog.show();
                    }
                }

            });

            try {
                dismissLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            dismissLatch.countDown();
        }

        @Override
        public void onSuccess() {
            // Sets code 5, which loadOrder passes on to its caller.
            result.setCode(5);
        }

        @Override
        public void onFailure(CmreadException error) {
            // Marks a failed order with extra "-1" and the error's message, or a null message when
            // no error object is given.
            result.setCode(-90);
            result.setExtra("-1");
            result.setMessage(error != null ? error.getMessage() : null);
        }

        public ApiResult getResult() {
            return result;
        }
    }
}
