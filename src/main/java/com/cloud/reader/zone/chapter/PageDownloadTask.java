/*
 * Downloads every chapter of a book page by page, 20 chapters to a page, fetching one catalog page
 * per downloadNext call. downloadFree resets the page counters and checks that the cache, book id
 * and book key are present. The page count is read from the cache after each fetch, so hasNext
 * follows the real number of pages. A charged chapter is downloaded only if it is already
 * purchased, and an unpurchased one stops the task.
 */
package com.cloud.reader.zone.chapter;

import android.text.TextUtils;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.toutiao.reader.R;

public class PageDownloadTask extends ChapterAdvancer {
    /**
     * The next page to fetch, counted from 1.
     */
    private int pageIndex = 1;
    private int pageCount = 1;

    public PageDownloadTask(String name, String url) {
        super(name, url);
    }

    @Override
    public boolean downloadFree() {
        boolean ready = true;
        pageIndex = 1;
        pageCount = 1;
        if (cache == null || TextUtils.isEmpty(getBookId()) || TextUtils.isEmpty(getBookKey())) {
            ready = false;
        }
        if (ready) {
            showMessage(ApplicationInit.appContext.getString(R.string.start_free_chapter_download));
        }
        return ready;
    }

    @Override
    public void downloadNext() throws Exception {
        ChapterItem[] items;
        String bid = getBookId();
        String pageUrl = ChapterPageLoader.resolvePageUrl(getSourceUrl(), null, getBookId(), getBookKey(), getSourceId(), pageIndex, 20);
        // Advanced before the fetch, so pageIndex-1 is the page being loaded and pageIndex is the
        // next one.
        pageIndex++;
        items = LoaderFacade.fetchChapters(cache, pageUrl, getBookId(), getBookKey(), pageIndex-1, getSourceId(), false);
        pageCount = cache.getPageCount();
        if (items != null && items.length > 0) {
            int percent;
            int itemCount = items.length;
            for (int i = 0; i < items.length; i++) {
                // Connectivity is checked for each item, and losing it aborts the page with an
                // exception.
                if (DownloadUtils.isNetworkConnected()) {
                    ChapterItem item = items[i];
                    if (item != null && canDownload(item)) {
                        String chapterPath = ChapterPageLoader.getLocalPath(item);
                        if (TextUtils.isEmpty(chapterPath)) {
                            if (item.isCharge()) {
                                boolean purchased = PurchaseHelper.isChapterPurchased(bid, item.getSiteId(), ResTypeParser.parseResType(getSourceUrl()), item);
                                if (purchased) {
                                    downloadItem(item, true);
                                } else {
                                    stop(true);
                                    break;
                                }
                            } else {
                                downloadChapter(item);
                            }
                            String ckey = DownloadHelper.joinKey(item.getItemId(), item.getChapterName());
                            DownloadHelper.removeProgress(ckey);
                            if (listener != null) {
                                listener.onFileProgress(item.getPageIndex(), ckey);
                            }
                        }
                    }

                    if (listener != null) {
                        // Overall percent is this page's share plus the finished pages. For
                        // example, with pageCount 5 on page 3 (pageIndex 4) at item i 9 of 20:
                        // 10*100/20/5 = 10, plus (4-2)*100/5 = 40, gives 50.
                        percent = (int) ((i + 1) * 100.0f / itemCount / this.pageCount);
                        if (pageIndex > 2) {
                            percent += (pageIndex - 2) * 100 / this.pageCount;
                        }
                        listener.onProgress(percent);

                        reportTotal(percent);
                    }
                    pauseBriefly();
                } else {
                    throw new Exception("net connect fail: bookname: " + getBookKey()+", pageIndex: "+pageIndex);
                }
            }
            if (listener != null && batchMode) {
                // At the end of a page in batch mode, the percent snaps to whole pages: 3 of 5
                // pages gives 60.
                percent = (pageIndex-1)*100/this.pageCount;
                listener.onProgress(percent);
                reportTotal(percent);
            }
        } else {
            // An empty page counts as a failure; the toast differs by whether the network is
            // connected.
            if (DownloadUtils.isNetworkConnected()) {
                ToastUtil.showResShort(R.string.network_error);
            } else {
                ToastUtil.showResShort(R.string.common_message_netConnectFail);
            }
            throw new Exception("download fail!");
        }
    }

    @Override
    public void finishDownload() {
        super.finishDownload();

        DownloadHelper.clearProgress();
    }

    @Override
    public boolean hasNext() {
        // pageCount starts at 1, so at least one page is fetched.
        return pageIndex <= pageCount;
    }

    @Override
    public String getSourceUrl() {
        // With no source url set, a VIP url is built from the book id and source name.
        return TextUtils.isEmpty(super.getSourceUrl()) ? PayUrlBuilder.buildVipUrl(getBookId(), getSourceName()) : super.getSourceUrl();
    }
}
