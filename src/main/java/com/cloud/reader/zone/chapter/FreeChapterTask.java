/*
 * Downloads a batch of up to 20 chapters that have no local file, starting at a chosen item of a
 * loaded catalog page and reading further pages when needed. onItemsLoaded collects the chapters,
 * and canStart posts the charged ones in a summing purchase request and decides whether to go on.
 * downloadFree buys them and drops each charged chapter the server did not return, and
 * downloadNext then fetches one chapter per call while hasNext is true. setPageRange must run
 * before items are loaded, and downloadFree before iterating, because it sets totalCount.
 */
package com.cloud.reader.zone.chapter;

import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.NumberUtils;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FreeChapterTask extends ChapterAdvancer {
    /**
     * Index of the next entry in chapterList for downloadNext; downloadFree resets it to 0.
     */
    private int currentIndex;
    /**
     * Size of chapterList after downloadFree trimmed it; hasNext compares against it.
     */
    private int totalCount;
    private int startPage = 1;
    private int endPage = 1;
    /**
     * Position within the first page's items; it stays -1 until setPageRange sets it.
     */
    private int startIndex = -1;

    private String requestXml;
    /**
     * Maps chapter id to the value the purchase returned; downloadNext passes that value to
     * downloadZipChapter for charged chapters.
     */
    private HashMap<String, String> resultMap;

    public FreeChapterTask(String name, String url) {
        super(name, url);
    }

    /**
     * position indexes into the items later passed to onItemsLoaded. downloadCount is not stored.
     */
    public void setPageRange(int position, int startPage, int endPage, int downloadCount) {
        this.startIndex= position;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    @Override
    public void onItemsLoaded(ChapterItem[] items, String bid) throws Exception {
        // Progress stored under the bid is dropped before a new batch is built.
        DownloadHelper.removeProgress(bid);
        // bid is the catalog's base URL of the chapter files: the free chapters are fetched from it
        setFallbackPath(bid);
        // The batch is rebuilt on each load and holds at most 20 chapters.
        chapterList = new ArrayList<>(20);
        boolean checked = false;
        int checkCount = 0;
        if (items != null && items.length > 0) {
            // If the position is past the end, the given items are skipped and fetching starts at
            // startPage itself instead of at the page after it.
            if (startIndex <= items.length) {
                checked = true;
                for (int i=startIndex; i<items.length; i++) {
                    if (addChapter(items[i])) {
                        checkCount++;
                        if (checkCount >= 20) {
                            break;
                        }
                    }
                }
            }
        }
        int pageIdx = 0;
        // For example, with startPage 3, further pages start at 4 when the given items were used,
        // and page 3 is fetched again when they were skipped.
        if (checked) {
            pageIdx = startPage+1;
        } else {
            pageIdx = startPage;
        }
        // Example: startIndex 15 on a 20-item page adds at most 5 chapters, so pages are then
        // fetched 20 items at a time up to endPage, until 20 chapters are collected or the range
        // ends.
        if (checkCount < 20 && pageIdx <= endPage) {
            int index = 0;
            for (int i=pageIdx; i<=endPage; i++) {
                String pageUrl = ChapterPageLoader.resolvePageUrl(getSourceUrl(), null, getBookId(), getBookKey(), getSourceId(), i, 20);
                items = LoaderFacade.fetchChapters(cache, pageUrl, getBookId(), getBookKey(), i, getSourceId(), false);
                // An empty or failed page is passed over and the next page is tried.
                if (items != null && items.length > 0) {
                    for (index=0; index<items.length; index++) {
                        if (addChapter(items[index])) {
                            checkCount++;
                            if (checkCount >= 20) {
                                break;
                            }
                        }
                    }
                    // Leaves the page loop once the inner loop has reached the cap of 20.
                    if (checkCount >= 20) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Queues a chapter only when it has no local file; returns whether it was added.
     */
    private boolean addChapter(ChapterItem chapter) {
        boolean added = false;
        if (chapter != null) {
            String chapterPath = ChapterPageLoader.getLocalPath(chapter);
            if (TextUtils.isEmpty(chapterPath)) {
                added = chapterList.add(chapter);
            }
        }
        return added;
    }

    /**
     * Returns whether downloading may go on. With no charged chapter nothing is posted and the
     * answer is yes. Code 5 allows it when the server message is empty, or when force is set. Code
     * -12 with result code 4 or 10 returns false without stopping, and other failures show a toast
     * and stop the task.
     */
    @Override
    public boolean canStart(boolean force) {
        boolean canDown = false;

        requestXml = DownloadHelper.buildHtml(chapterList, false);
        ApiResult response = null;
        if (!TextUtils.isEmpty(requestXml)) {
            requestXml = DownloadHelper.wrapXml(requestXml);
            Logger.debug(requestXml);

            String url = PayUrlBuilder.buildPaymentUrl(getLastUrl(), requestXml, null, getSourceName(), false, DownloadHelper.isBatchPurchase(), batchMode);
            String xmlPath = PathUtil.resolvePath("/temp/download.xml");
            response = PurchaseHelper.sumBatchPurchase(url, DownloadHelper.gzipToBytes(requestXml), xmlPath, true);
            if (response.getCode() == 5) {
                if (TextUtils.isEmpty(response.getMessage())) {
                    canDown = true;
                } else if (force) {
                    canDown = true;
                }
            } else if (response.getCode() == -12){
                String errorCode = response.getResultCode();
                if (NumberUtils.isNumeric(errorCode)) {
                    int err = Integer.parseInt(errorCode);
                    if (err != 4 && err != 10){
                        ToastUtil.showResShort(R.string.pay_fail);
                        stop(false);
                    }
                }
            } else if (response.getCode() == -9){
                // For -9, the toast depends on whether a user session can be loaded.
                if (SessionManager.ensureUserLoaded()) {
                    ToastUtil.showResShort(R.string.pay_fail);
                } else {
                    ToastUtil.showResShort(R.string.network_error);
                }
                stop(false);
            } else {
                ToastUtil.showResShort(R.string.network_error);
                stop(false);
            }
        } else {
            canDown = true;
            response = new ApiResult(0);
        }
        // The listener receives the response whenever the answer is no; with force and code 5 the
        // answer is always yes, so that case never reaches it.
        if (!force || response.getCode() != 5) {
            if (!canDown && listener != null) {
                listener.onResult(response);
            }
        }

        return canDown;
    }

    /**
     * Performs the purchase and prepares iteration. On code 5 the returned ids are recorded as
     * purchased, and charged chapters missing from the result are dropped while free chapters
     * stay. On failure the listener gets the response, the counters are still set, and false is
     * returned.
     */
    @Override
    public boolean downloadFree() {
        boolean canDownload = false;

        requestXml = DownloadHelper.buildHtml(chapterList, false);
        if (!TextUtils.isEmpty(requestXml)) {
            requestXml = DownloadHelper.wrapXml(requestXml);

            String url = PayUrlBuilder.buildCoinPayUrl(getLastUrl(), requestXml, null, getSourceName(), false, isDownloadAll(), batchMode);
            String xmlPath = PathUtil.resolvePath("/temp/download.xml");
            ApiResult response = PurchaseHelper.batchPurchase(url, DownloadHelper.gzipToBytes(requestXml), xmlPath, true);
            Logger.debug("$$  >>>: Result:"+response.getCode());
            if (response.getCode() == 5) {
                resultMap = response.getExtraParams();

                if (resultMap !=null && !resultMap.isEmpty()) {
                    PurchaseHelper.addChapterIds(getBookId(), getSourceId(), ResTypeParser.parseResType(getSourceUrl()), resultMap.keySet());
                }
                // Items to remove are collected first and removed afterwards, because removing
                // while iterating the list would throw ConcurrentModificationException.
                ArrayList<ChapterItem> removeItems = new ArrayList<>(chapterList.size());
                for (ChapterItem item : chapterList) {
                    if (item != null && item.isCharge()) {
                        String chapterId = item.getItemId();
                        if (!resultMap.containsKey(chapterId)) {
                            removeItems.add(item);
                        }
                    }
                }
                chapterList.removeAll(removeItems);

                showMessage(ApplicationInit.appContext.getString(R.string.start_free_chapter_download));
                canDownload = true;
            } else {
                if (response.getCode() == -12){
                    String errorCode = response.getResultCode();
                    if (NumberUtils.isNumeric(errorCode)) {
                        int err = Integer.parseInt(errorCode);
                        if (err != 4 && err != 10){
                            ToastUtil.showResShort(R.string.pay_fail);
                        }
                    }
                } else if (response.getCode() == -9) {
                    ToastUtil.showResShort(R.string.pay_fail);
                }
                if (listener != null) {
                    listener.onResult(response);
                }
            }
        } else {
            showMessage(ApplicationInit.appContext.getString(R.string.start_free_chapter_download));
            canDownload = true;
        }
        // Reset on every path, so hasNext works even when nothing was bought.
        currentIndex = 0;
        totalCount = (chapterList == null ? 0 : chapterList.size());

        return canDownload;
    }

    @Override
    public void downloadNext() throws Exception {
        // Handles one chapter per call, so hasNext must be checked first.
        ChapterItem chapter = chapterList.get(currentIndex);
        if (chapter != null) {
            String path = ChapterPageLoader.getLocalPath(chapter);
            // A chapter that already has a local file, or that the task refuses, is skipped but
            // still counted toward progress.
            if (TextUtils.isEmpty(path) && canDownload(chapter)) {
                String chapterId = chapter.getItemId();
                String chapterName = chapter.getChapterName();
                if (chapter.isCharge()) {
                    downloadZipChapter(chapterId, chapterName, resultMap.get(chapterId), chapter.getPageIndex());
                } else {
                    downloadChapter(chapter);
                }
                // The chapter's progress entry is cleared once its file is fetched.
                String ckey = DownloadHelper.joinKey(chapterId, chapterName);
                DownloadHelper.removeProgress(ckey);
                if (listener != null) {
                    listener.onFileProgress(chapter.getPageIndex(), ckey);
                }
            }
        }
        currentIndex++;
        if (listener != null && batchMode) {
            // For example, 3 of 12 done gives 300/12 = 25; an empty list divides by 1 instead of
            // 0.
            int percent = (currentIndex*100)/(totalCount == 0 ? 1 : totalCount);
            listener.onProgress(percent);

            reportTotal(percent);
        }
        pauseBriefly();
    }

    @Override
    public void finishDownload() {
        super.finishDownload();

        // Clears the whole shared map, including the "total" entry.
        DownloadHelper.clearProgress();
    }

    @Override
    public boolean hasNext() {
        return currentIndex < totalCount;
    }
}
