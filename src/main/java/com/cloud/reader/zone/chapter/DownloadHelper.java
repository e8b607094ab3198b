/*
 * Static support shared by the chapter download tasks: it holds the single current ChapterAdvancer
 * that screens query and drive, a map of download progress, and the batch-purchase preference. The
 * tasks build their purchase request with buildHtml, wrap it with wrapXml and compress it with
 * gzipToBytes before posting it. dispatchMessage turns a failed purchase result into a recharge
 * dialog, a login prompt or a pay-failure action on the screen. Progress keys come from joinKey,
 * and the tasks clear the map when they finish. All state sits in static fields, so every caller
 * sees the same task and the same progress.
 */
package com.cloud.reader.zone.chapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.NumberUtils;
import com.cloud.reader.zone.account.LoginGate;
import com.cloud.reader.zone.ndaction.BaseNdAction;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.cloud.reader.zone.novelzone.TROChapterActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class DownloadHelper {
    /**
     * Volatile so that a read on any thread sees the latest task stored by setTask; the task
     * methods below do nothing while it is null.
     */
    private static volatile ChapterAdvancer currentTask;
    /**
     * Keyed by chapter keys built with joinKey plus the fixed key "total"; the values are whatever
     * callers store. It is a plain HashMap with no locking.
     */
    private static HashMap<String, Integer> pageProgress = new HashMap<>();

    public static boolean isBatchPurchase() {
        SharedPreferences preferences = ApplicationInit.appContext.getSharedPreferences("SYSTEM_SETTING", Context.MODE_PRIVATE);
        // The preference is an int: -1 means batch purchase is on and 1 means off, and the default
        // 0 (never set) also reads as off.
        return -1 == preferences.getInt("batch_purchase", 0);
    }

    public static void setBatchPurchase(boolean batchPurchase) {
        int batch = (batchPurchase ? -1 : 1);
        SharedPreferences preferences = ApplicationInit.appContext.getSharedPreferences("SYSTEM_SETTING", Context.MODE_PRIVATE);
        // commit writes synchronously, so a following isBatchPurchase already sees the new value.
        preferences.edit().putInt("batch_purchase", batch).commit();
    }

    /**
     * Returns the whole "freetype=value" pair from the url, or an empty string when there is none.
     * For example, "a=1&freetype=2&b=3" is cut to "freetype=2&b=3", split on &, and the first
     * part, "freetype=2", is returned.
     */
    public static String extractFreeType(String url) {
        String freeType = "";

        // An action url is first unwrapped to its inner url; a url that does not parse is searched
        // as given.
        BaseNdAction.ActionRequest request = BaseNdAction.ActionRequest.parse(url);
        if (request != null) {
            url = request.getUrl();
        }

        if (!TextUtils.isEmpty(url)) {
            // This check is case-sensitive, so an upper-case "FreeType=" is never found, even
            // though the loop below compares in lower case.
            if (url.contains("freetype=")) {
                String param = url.substring(url.indexOf("freetype="));
                if (!TextUtils.isEmpty(param)) {
                    String[] params = TextUtils.split(param, "&");
                    if (params != null && params.length > 0) {
                        for (String freeStr : params) {
                            if (!TextUtils.isEmpty(freeStr) && freeStr.toLowerCase(Locale.getDefault()).startsWith("freetype=")) {
                                freeType = freeStr;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return freeType;
    }

    public static String joinKey(String s1, String s2) {
        // Builds the progress-map key for a chapter: id "12" and name "Intro" give "12_Intro".
        return String.format("%1$s_%2$s", s1, s2);
    }

    /**
     * Converts a 1-based page number and a position i on that page into an overall index. For
     * example, i 5 on page 3 with 20 items per page gives 2*20+5 = 45.
     */
    public static int calcPageIndex(int i, int pageIndex, int itemCount) {
        return (pageIndex-1)*itemCount + i;
    }

    /**
     * Wraps one item id in an <i> element; a null item yields an empty string.
     */
    public static String toHtmlItem(ChapterItem item) {
        StringBuilder html = new StringBuilder();
        if (null != item) {
            //<i>11470446819788893</i>
            html.append(String.format("<i>%s</i>", item.getItemId()));
        }
        return html.toString();
    }

    /**
     * Only charged items go into the request. With head true only the first item is considered,
     * otherwise every item is. Free items, nulls and an empty list produce an empty string, which
     * the tasks treat as nothing to buy.
     */
    public static String buildHtml(List<ChapterItem> chapterItems, boolean head) {
        StringBuilder html = new StringBuilder();
        if (chapterItems != null && !chapterItems.isEmpty()) {
            if (head) {
                ChapterItem item = chapterItems.get(0);
                if (item != null && item.isCharge()) {
                    //<i>11470446819788893</i>
                    html.append(String.format("<i>%s</i>", item.getItemId()));
                }
            } else {
                for (ChapterItem item : chapterItems) {
                    if (item != null && item.isCharge()) {
                        //<i>11470446819788893</i>
                        html.append(String.format("<i>%s</i>", item.getItemId()));
                    }
                }
            }
        }
        return html.toString();
    }

    public static String wrapXml(String html) {
        String xmlLayout = "<?xml version=\"1.0\" encoding=\"utf-8\"?><data>%s</data>";
        // Wraps the fragment in a UTF-8 XML document under a data root; null or empty input gives
        // an empty data element.
        return String.format(xmlLayout, TextUtils.isEmpty(html) ? "" : html);
    }

    /**
     * Compresses the text by writing it through gzip to a temp file and then reading the file back
     * into memory. Returns null for empty input or when the read fails; a failed write is only
     * logged, and the read then returns whatever the file holds.
     */
    public static byte[] gzipToBytes(String xml) {
        byte[] toBytes = null;
        if (!TextUtils.isEmpty(xml)) {
            String xmlPath = PathUtil.resolvePath("/temp/upload.zip");
            // The earlier upload file is removed first, so if opening the new file fails, the read
            // below finds no file instead of an old archive.
            new File(xmlPath).delete();

            GZIPOutputStream outputStream = null;
            try {
                outputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(xmlPath)));
                outputStream.write(xml.getBytes("utf-8"));
                outputStream.flush();
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // Closing finishes the gzip stream and writes its trailer, so the file is complete
                // only after this and before it is read back.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        Logger.verbose(e);
                    }
                }
            }

            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(xmlPath));
                ByteArrayOutputStream os =new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                // Copies the file in 2048-byte chunks until read returns -1 at end of file.
                int readed = is.read(buffer, 0, buffer.length);
                while (readed != -1) {
                    os.write(buffer, 0, readed);
                    readed = is.read(buffer, 0, buffer.length);
                }
                os.flush();
                toBytes = os.toByteArray();
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Logger.verbose(e);
                    }
                }
            }
        }
        return toBytes;
    }

    /**
     * Handles a failed purchase result. Only code -12 with a numeric result code is inspected: 10
     * shows the recharge dialog, 4 asks for login when the screen is a ROChapterActivity, and any
     * other number shows the purchase error and then the pay-failure action. Every other result
     * goes straight to handlePayFailure. A null activity or result does nothing.
     */
    public static void dispatchMessage(final Activity activity, final ApiResult result, final OnDoneListener listener) {
        if (activity != null && result != null) {
            int code = result.getCode();
            Logger.debug("$$  >>>: dispatchMessage:" + code);
            if (code == -12) {
                String errorCode = result.getResultCode();
                if (NumberUtils.isNumeric(errorCode)) {
                    int err = Integer.parseInt(errorCode);
                    switch (err) {
                        case 10: {
                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the dialog is clicked, the listener is told first and
                                    // the screen then gets the pay-failure handling.
                                    dialog.cancel();

                                    final boolean needCallBack = (listener != null);
                                    if (needCallBack) {
                                        listener.onDone();
                                    }

                                    if (result != null && result.isRetryable()) {
                                        handlePayFailure(activity);

                                    } else {
                                        handlePayFailure(activity);
                                    }
                                }
                            };
                            // When recharging completes, the listener is notified without closing
                            // the screen.
                            RechargeDialogManager.PayCallback callback = new RechargeDialogManager.PayCallback(){

                                @Override
                                public void onComplete() {
                                    if (listener != null) {
                                        listener.onDone();
                                    }
                                }
                            };
                            RechargeDialogManager.getInstance().showRechargeDialog(activity, result, clickListener, callback, true);
                            break;
                        }
                        case 4: {
                            // For any other screen, code 4 does nothing.
                            if (activity instanceof ROChapterActivity) {
                                LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                                    @Override
                                    public void onSessionReady() {
                                        ROChapterActivity screen = (ROChapterActivity) activity;
                                        // After login, control returns to the screen through
                                        // loginForDownload.
                                        screen.loginForDownload();
                                    }

                                    @Override
                                    public void showNetError(boolean show) {
                                        super.showNetError(show);

                                        // If the login step reports a network error, the screen is
                                        // closed.
                                        activity.finish();
                                    }
                                });
                            }
                            break;
                        }
                        default: {
                            PurchaseHelper.showPurchaseError(result);
                            handlePayFailure(activity);
                            break;
                        }
                    }
                } else {
                    handlePayFailure(activity);
                }
            } else {
                handlePayFailure(activity);
            }

        }
    }

    /**
     * A TROChapterActivity is closed, and a TextViewerActivity is told that payment failed and has
     * its dialog flag reset. Any other screen is left as it is.
     */
    private static void handlePayFailure(Activity activity) {
        if (activity != null && activity instanceof TROChapterActivity) {
            activity.finish();
        } else if (activity != null && activity instanceof TextViewerActivity){
            ((TextViewerActivity)activity).onPayFail();
            ((TextViewerActivity)activity).setDialogShow(false);
        }
    }

    public static void putTotal(int total) {
        if (pageProgress != null) {
            // Stored under the fixed key "total", which shares the map with chapter keys, so
            // clearProgress removes it as well.
            pageProgress.put("total", total);
        }
    }

    public static int getProgress(String chapter) {
        // Returns -1 for a chapter with no stored progress.
        int progress = -1;
        if (pageProgress != null && pageProgress.containsKey(chapter)) {
            progress = pageProgress.get(chapter);
        }
        return progress;
    }

    public static boolean hasProgress(String chapter) {
        return pageProgress != null && pageProgress.containsKey(chapter);
    }

    public static void putProgress(String chapter, int progress) {
        if (pageProgress != null) {
            pageProgress.put(chapter, progress);
        }
    }

    public static void removeProgress(String chapter) {
        if (pageProgress != null) {
            pageProgress.remove(chapter);
        }
    }

    public static void clearProgress() {
        if (pageProgress != null) {
            pageProgress.clear();
        }
    }

    public static boolean isTaskAlive() {
        // True only while a task is set and still alive; the three checks below add a type test to
        // this.
        return currentTask != null && currentTask.isAlive();
    }

    public static boolean isNovelChapterDownloaderRunning() {
        return isTaskAlive() && currentTask instanceof NovelChapterDownloader;
    }

    public static boolean isFreeChapterTaskRunning() {
        return isTaskAlive() && currentTask instanceof FreeChapterTask;
    }

    public static boolean isPageDownloadTaskRunning() {
        return isTaskAlive() && currentTask instanceof PageDownloadTask;
    }

    public static boolean canDownloadChapter(ChapterItem chapter) {
        // With no task set, no chapter can be downloaded.
        return currentTask != null && currentTask.canDownload(chapter);
    }

    public static void setTask(ChapterAdvancer task) {
        currentTask = task;
    }

    public static void addTaskListener(ChapterAdvancer.Listener listener) {
        if (currentTask != null) {
            currentTask.setListener(listener);
        }
    }

    public static ChapterAdvancer getTask() {
        return currentTask;
    }

    public static void startTask() {
        // A task in batch mode is not started by this call.
        if (currentTask != null && !currentTask.batchMode) {
            currentTask.start();
        }
    }

    public static void updateTask(boolean downloadAll, boolean batchMode) {
        if (currentTask != null) {
            currentTask.setBatchMode(batchMode);
            currentTask.setDownloadAll(downloadAll);
        }
    }

    public static void applyTaskUrl(String url) {
        if (currentTask != null) {
            currentTask.setLastUrl(url);
        }
    }

    public static void applyTaskKey(String chapterName) {
        if (currentTask != null) {
            // Passes the chapter name to the task's showMessage.
            currentTask.showMessage(chapterName);
        }
    }

    public static String getTaskString() {
        return currentTask != null ? currentTask.getTaskString() : null;
    }

    /**
     * Callback that dispatchMessage fires when the recharge dialog is clicked or recharging
     * completes.
     */
    public interface OnDoneListener {
        public void onDone();
    }
}
