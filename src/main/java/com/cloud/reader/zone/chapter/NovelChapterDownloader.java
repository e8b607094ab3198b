/*
 * Runs purchase requests and then downloads a book's chapters page by page, 20 chapters per page.
 * setDownloadRange fixes the chapter and the page range, and onItemsLoaded picks the current
 * chapter. canStart sends a first purchase request and says whether to go on. downloadFree does
 * the coin purchase, storing purchased item ids in extraParams and, for FreeChapterDownloader, a
 * page count in skipPages. Each downloadNext call fetches the page at pageIndex, downloads each
 * missing chapter that canDownload accepts and reports progress, while hasNext compares pageIndex
 * with endIndex. The unpacked flags shift the chapter and count offsets down by one.
 */
package com.cloud.reader.zone.chapter;

import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.NumberUtils;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.cloud.reader.zone.session.SessionManager;
import com.toutiao.reader.R;

import java.util.HashMap;

public class NovelChapterDownloader extends ChapterAdvancer {

    /**
     * startIndex is the first page, pageIndex the next page downloadNext will fetch, and endIndex
     * the last page, inclusive because hasNext uses <=.
     */
    private int startIndex = 1;
    private int pageIndex = 1;
    private int endIndex = 1;

    /**
     * Position of the current chapter in the array passed to onItemsLoaded; -1 until
     * setDownloadRange runs.
     */
    private int chapterIndex = -1;
    /**
     * Result of DownloadHelper.calcPageIndex in onItemsLoaded, read through getCountOffset in the
     * first-page progress formula.
     */
    private int totalCount;
    private ChapterItem currentChapter;
    /**
     * Chapter payload that canStart builds from currentChapter and wraps as XML; canStart and
     * downloadFree pass it gzipped to PurchaseHelper, and an empty value means there is nothing to
     * buy.
     */
    private String downloadUrl;
    private HashMap<String, String> extraParams;
    /**
     * Pages past startIndex that downloadNext covers for FreeChapterDownloader; set by
     * downloadFree, 0 until then.
     */
    private int skipPages = 0;
    private boolean urlUnpacked;
    private boolean refererUnpacked;

    public NovelChapterDownloader(String url, String refer) {
        super(url, refer);
    }

    /**
     * pageIndex restarts at start so the next downloadNext fetches that page first; endIndex may
     * later be replaced inside downloadNext.
     */
    public void setDownloadRange(int chapterIndex, int start, int end, int pageSize) {
        this.chapterIndex = chapterIndex;
        this.startIndex = start;
        this.pageIndex = startIndex;
        this.endIndex = end;
    }

    @Override
    public void onItemsLoaded(ChapterItem[] chapterItems, String sortId) throws Exception {
        totalCount = DownloadHelper.calcPageIndex(chapterIndex, pageIndex, 20);
        // currentChapter stays null for a null or empty array, and then canStart and downloadFree
        // both return false without sending any request.
        currentChapter = chapterItems != null && chapterItems.length > 0 ? chapterItems[chapterIndex] : null;
    }

    @Override
    public boolean canStart(boolean autoConfirm) {
        ApiResult rst = null;
        boolean finished = false;
        if (currentChapter != null) {
            // An empty payload skips the purchase: the method returns true with an ApiResult of
            // code 0 and the listener is not told.
            downloadUrl = DownloadHelper.toHtmlItem(currentChapter);
            if (!TextUtils.isEmpty(downloadUrl)) {
                downloadUrl = DownloadHelper.wrapXml(downloadUrl);
                Logger.debug(downloadUrl);
                String url = PayUrlBuilder.buildPaymentUrl(getLastUrl(), downloadUrl, currentChapter.getItemId(),
                        getSourceId(), true, DownloadHelper.isBatchPurchase(), isUnpacked());
                // Same cache path that downloadFree passes to PurchaseHelper.
                String cacheFile = PathUtil.resolvePath("/temp/download.xml");
                rst = PurchaseHelper.sumBatchPurchase(url, DownloadHelper.gzipToBytes(downloadUrl), cacheFile, true);
                // Code 5: the returned referer is kept for downloadFree, and the start goes ahead
                // at once only with no alert message or with autoConfirm; otherwise the method
                // returns false and the listener gets the result.
                if (rst.getCode() == 5) {
                    String alertTxt = rst.getMessage();
                    // In FreeChapterDownloader this setter can set refererUnpacked, which changes
                    // isUnpacked for downloadFree and for both offsets.
                    setReferer(rst.getReferer());
                    finished = TextUtils.isEmpty(alertTxt) || autoConfirm;
                } else if (rst.getCode() == -12) {
                    String payStatus = rst.getResultCode();
                    if (NumberUtils.isNumeric(payStatus)) {
                        int code = Integer.parseInt(payStatus);
                        // Pay statuses 4, 9 and 10 fail silently. Other numeric statuses show a
                        // toast and stop the task. A non-numeric status does neither.
                        if (code == 4
                                || code == 10 ||
                                code == 9) {
                        } else {// 购买失败
                            ToastUtil.showResShort(R.string.pay_fail);
                            stop(false);
                        }
                    }

                } else if (rst.getCode() == -9) {
                    // Both branches stop the task; only the toast text depends on whether
                    // SessionManager.ensureUserLoaded returns true.
                    if (SessionManager.ensureUserLoaded()) {
                        ToastUtil.showResShort(R.string.pay_fail);
                    } else {
                        ToastUtil.showResShort(R.string.network_error);
                    }
                    stop(false);
                } else {
                    // Any other code shows a network error and stops the task.
                    ToastUtil.showResShort(R.string.network_error);
                    stop(false);
                }
            } else {
                finished = true;
                rst = new ApiResult(0);
            }

            // Code 5 with autoConfirm always sets finished, so this reduces to telling the
            // listener whenever the start does not go ahead; for example a -12 result with status
            // 4 reaches the listener with no toast.
            if ((!autoConfirm || rst.getCode() != 5) && !finished && listener != null) {
                listener.onResult(rst);
            }
        }

        return finished;
    }

    /**
     * Uses the downloadUrl that canStart set, so it runs after it. Returns true when there is
     * nothing to buy or the purchase returns code 5.
     */
    @Override
    public boolean downloadFree() {
        boolean finished = false;
        if (currentChapter != null) {//当前章节信息存在
            finished = true;
            if (!TextUtils.isEmpty(downloadUrl)) {
                // Uses the referer that canStart stored from its code 5 result, and isDownloadAll
                // where canStart used DownloadHelper.isBatchPurchase.
                String url = PayUrlBuilder.buildCoinPayUrl(getReferer(), downloadUrl, currentChapter.getItemId(),
                        getSourceId(), true, isDownloadAll(), isUnpacked());
                String cacheFile = PathUtil.resolvePath("/temp/download.xml");
                ApiResult rst = PurchaseHelper.batchPurchase(url, DownloadHelper.gzipToBytes(downloadUrl), cacheFile, true);
                if (rst.getCode() == 5) {
                    // Keys are purchased chapter item ids. downloadNext looks up each charged
                    // chapter's value here.
                    extraParams = rst.getExtraParams();
                    // Purchased ids are also recorded through PurchaseHelper.addChapterIds for
                    // this book, source and resource type.
                    if (extraParams != null && !extraParams.isEmpty()) {
                        PurchaseHelper.addChapterIds(getBookId(),
                                getSourceId(),
                                ResTypeParser.parseResType(getSourceUrl()),
                                extraParams.keySet());
                    }

                    if (this instanceof FreeChapterDownloader) {//免费章节下载
                        // Ceiling of futureOffset / 20, minus one, not below 0: with offset 4 and
                        // 30 chapters bought, futureOffset is 35, 35 / 20 + 1 gives 2, so
                        // skipPages is 1 and downloadNext covers startIndex and the page after it;
                        // futureOffset 40 also gives 1.
                        int pageOffset = getChapterOffset();
                        int futureOffset = 1 + rst.getChapterCount() + pageOffset;
                        int pageNumber = futureOffset % 20 == 0 ? futureOffset / 20 :
                                futureOffset / 20 + 1;
                        pageNumber = pageNumber > 0 ? pageNumber - 1 : 0;
                        this.skipPages = pageNumber;
                        showMessage(rst.getTip());
                    } else {
                        showMessage(ApplicationInit.appContext.getString(R.string.start_free_chapter_download));//免费章节下载
                    }
                } else {
                    // On failure, codes other than -12 and -9 show no toast and do not stop the
                    // task here; the listener always gets the result and the method returns false.
                    if (rst.getCode() == -12) {
                        String payStatus = rst.getResultCode();
                        if (NumberUtils.isNumeric(payStatus)) {
                            int code = Integer.parseInt(payStatus);
                            // Unlike canStart, status 9 counts as a failure here.
                            if (code == 4
                                    || code == 10) {
                            } else {// 购买失败
                                ToastUtil.showResShort(R.string.pay_fail);
                                stop(false);
                            }
                        }

                    } else if (rst.getCode() == -9) {
                        ToastUtil.showResShort(R.string.pay_fail);
                        stop(false);
                    }

                    if (listener != null) {
                        listener.onResult(rst);
                    }
                    finished = false;
                }
            } else {
                // Empty payload: nothing to buy, so the method returns true after showing the
                // start message.
                showMessage(ApplicationInit.appContext.getString(R.string.start_free_chapter_download));//免费章节下载
            }
        }
        return finished;
    }

    @Override
    public void downloadNext() throws Exception {
        // Builds the URL for page pageIndex with 20 chapters per page.
        String requestUrl = ChapterPageLoader.resolvePageUrl(getSourceUrl(),
                null,
                getBookId(),
                getBookKey(),
                getSourceId(),
                pageIndex,
                20);

        // The counter advances before loading, so the load gets pageIndex - 1, the page just
        // requested, and hasNext sees the next one.
        pageIndex++;
        ChapterItem[] dests = LoaderFacade.fetchChapters(cache,
                requestUrl,
                getBookId(),
                getBookKey(),
                pageIndex - 1,
                getSourceId(),
                false);

        // Recomputed on every call: FreeChapterDownloader stops after startIndex + skipPages, the
        // others after the cache's page count, and hasNext checks against this value.
        endIndex = this instanceof FreeChapterDownloader ? startIndex + this.skipPages : cache.getPageCount();
        if (dests != null && dests.length > 0) {
            for (int index = 0; index < dests.length; index++) {
                ChapterItem item = dests[index];
                // Checked before each chapter; losing the network throws and ends this page.
                if (!DownloadUtils.isNetworkConnected()) {
                    ToastUtil.showResShort(DownloadUtils.isNetworkConnected() ? R.string.network_error : R.string.common_message_netConnectFail);
                    throw new Exception("net connect fail");
                }
                if (item != null && canDownload(item)) {
                    String localPath = ChapterPageLoader.getLocalPath(item);
                    // Chapters already stored locally are not downloaded again but still take part
                    // in the progress below.
                    if (TextUtils.isEmpty(localPath)) {//未下载
                        String resId = DownloadHelper.joinKey(item.getItemId(), item.getChapterName());
                        if (item.isCharge()) {//收费
                            // Charged chapters need the value that downloadFree stored in
                            // extraParams under their item id.
                            downloadZipChapter(item.getItemId(),
                                    item.getChapterName(),
                                    extraParams.get(item.getItemId()),
                                    item.getPageIndex());
                        } else {//免费
                            downloadChapter(item);
                        }

                        DownloadHelper.removeProgress(resId);//移除下载进度缓存
                        if (listener != null) {
                            listener.onFileProgress(item.getPageIndex(), resId);
                        }

                        // Once the task is stopped the loop ends without reporting progress for
                        // this chapter, and the end-of-page report below is skipped too.
                        if (!running) {
                            break;
                        }
                    }
                }

                if (listener != null) {
                    int percent = 0;
                    // First page: chapters up to the chapter offset report nothing; later ones
                    // scale their position past the offset against count minus the count offset,
                    // then divide by the number of pages.
                    if (pageIndex - startIndex == 1) {
                        if (index <= getChapterOffset()) {
                            if (index == getChapterOffset()) {
                                pauseBriefly();
                            }
                            continue;
                        }
                        int count = DownloadHelper.calcPageIndex(dests.length, startIndex, 20);
                        int endPageIndex = endIndex - startIndex > 0 ? endIndex - startIndex + 1 : 1;
                        percent = (index - getChapterOffset()) * 100 / (count - getCountOffset()) / endPageIndex;
                    } else if (pageIndex - startIndex > 1) {
                        // Later pages: this page's share plus full shares for earlier pages; with
                        // startIndex 1, endIndex 3 and 20 chapters, index 9 on the second page
                        // gives 1000 / 20 / 3 = 16 plus 100 / 3 = 33, so 49.
                        int endPageIndex = endIndex - startIndex > 0 ? endIndex - startIndex + 1 : 1;
                        int pagePercent = (index + 1) * 100 / dests.length / endPageIndex;
                        percent = pagePercent + 100 * (pageIndex - startIndex - 1) / (endPageIndex);
                    }

                    listener.onProgress(percent);
                    reportTotal(percent);
                }

                // Pause after each chapter that gets this far; the first-page continue above skips
                // it.
                pauseBriefly();
            }
        } else {
            // A null or empty page is an error: a toast chosen by network state, then an
            // exception.
            ToastUtil.showResShort(DownloadUtils.isNetworkConnected() ? R.string.network_error : R.string.common_message_netConnectFail);
            throw new Exception("download fail!");
        }

        if (listener != null) {
            if (running) {//最后一次完成，任务结束
                int endPageIndex = endIndex - startIndex > 0 ? endIndex - startIndex + 1 : 1;
                // Progress at the end of a page: pages done times 100 over the page count; with
                // startIndex 1 and endIndex 3 that is 33 after the first page and 100 after the
                // third.
                int pagePercent = (pageIndex - startIndex) * 100 / endPageIndex;
                listener.onProgress(pagePercent);
                reportTotal(pagePercent);
            }
        }
    }

    @Override
    public void finishDownload() {
        super.finishDownload();
        // Clears the progress cache that downloadNext trims one chapter at a time.
        DownloadHelper.clearProgress();
    }

    @Override
    public String getSourceUrl() {
        // Falls back to a URL from PayUrlBuilder.buildVipUrl, using book and source id, when the
        // base has none.
        return TextUtils.isEmpty(super.getSourceUrl()) ?
                PayUrlBuilder.buildVipUrl(getBookId(), getSourceId()) :
                super.getSourceUrl();
    }

    public void setUrlUnpacked(boolean unpacked) {
        this.urlUnpacked = unpacked;
    }

    public void setRefererUnpacked(boolean unpacked) {
        this.refererUnpacked = unpacked;
    }

    /**
     * True once the start URL or the pay referer came without a "qt" query (FreeChapterDownloader).
     */
    public boolean isUnpacked() {
        return urlUnpacked || refererUnpacked;
    }

    public int getChapterOffset() {
        // Unpacked shifts the offset down by one, for example chapterIndex 5 gives 4; used by the
        // first-page progress in downloadNext and the skipPages count in downloadFree.
        return isUnpacked() ? chapterIndex - 1 : chapterIndex;
    }

    public int getCountOffset() {
        return isUnpacked() ? totalCount - 1 : totalCount;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    @Override
    public boolean hasNext() {
        // downloadNext raises pageIndex and resets endIndex, so with startIndex 1 and skipPages 0
        // one call leaves pageIndex 2 against endIndex 1 and there is no next page.
        return pageIndex <= endIndex;
    }
}
