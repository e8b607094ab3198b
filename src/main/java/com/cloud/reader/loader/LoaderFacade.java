package com.cloud.reader.loader;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.cloud.reader.common.ApiResult;
import com.cloud.reader.loader.fetch.DefaultChapterFetcher;
import com.cloud.reader.loader.source.CompatContentLoader;
import com.cloud.reader.loader.source.ContentLoader;
import com.cloud.reader.loader.source.SdkContentLoader;
import com.cloud.reader.loader.task.DownloadController;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.ChapterItem;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoaderFacade {

    private static final AtomicBoolean inited = new AtomicBoolean(false);

    private static volatile String userId;
    private static volatile String nickname;

    /**
     * 记录登录成功的用户（LoginTask / LoginUiTask 调用）
     */
    public static void setUserInfo(String userId, String nickname) {
        LoaderFacade.userId = userId;
        LoaderFacade.nickname = nickname;
    }

    public static void setDebug(boolean debug) {

    }

    public static boolean isDebug() {
        return false;
    }

    public static void init(final Context context) {

    }

    public static boolean isSpecialUrl(String site) {
        return false;
    }

    public static boolean isLocalBook(String site) {
        return false;
    }

    /**
     * 去掉末尾三个字符的后缀，长度不超过3时原样返回
     */
    public static String stripSuffix(String rId) {
        // Only ids longer than three characters lose their last three. For example, "12345678"
        // becomes "12345", while "abc" and "" come back unchanged. A null id throws.
        if (rId.length() > 3) return rId.substring(0, rId.length() - 3);
        return rId;
    }

    public static void saveRecord(String rid, String cmRid) {

    }

    public static void dismissWaiting(Activity activity) {

    }

    public static boolean isOnlineBook(String bookType) {
        return false;
    }

    /*
     * Like the flags above, the checks below tell a book or site of the second content source
     * apart; that source is not built in, so every book takes the service's own path.
     */

    /** Prices of the second source are in hundredths. */
    public static boolean isCentPriced(String bookType) {
        return false;
    }

    public static boolean isSupported(String bookType) {
        return false;
    }

    public static boolean isCmreadSite(String siteId) {
        return false;
    }

    public static boolean isHeBook(String contentType) {
        return false;
    }

    public static boolean isOffline(String readUrl) {
        return false;
    }

    public static boolean usesRelativeUrl(String siteId) {
        return false;
    }

    /** Books whose pay dialog offers no auto-buy choice (ChapterSaleMenu). */
    public static boolean isHidden(String bookType) {
        return false;
    }

    public static boolean isPrefetchDisabled(String siteType) {
        return false;
    }

    /** The service's chapter names come without the second source's four-character prefix. */
    public static boolean keepsChapterNamePrefix(String siteId) {
        return true;
    }

    /** The service's chapters are paged like local books. */
    public static boolean isPagingSupported(String siteType) {
        return true;
    }

    private static volatile boolean subscribing;

    /** Set while a subscribe dialog is open (SubscribeDialog). */
    public static void setSubscribing(boolean subscribing) {
        LoaderFacade.subscribing = subscribing;
    }

    public static boolean isSubscribing() {
        return subscribing;
    }

    /**
     * Opens the second source's account page (CMReadInfoNdAction); like init, nothing to open
     * while that source is not built in.
     */
    public static void open(Activity activity) {

    }

    /**
     * Arguments follow DefaultChapterFetcher's parameter order, not the names in ChapterFetcher.
     * cpId is passed as its bookId, and bakUrl goes before rawName.
     */
    public static ChapterItem[] fetchChapters(ChapterCache chapterCache, final String bookType, final String cpId, final String rawName, int action, final String bakUrl, final boolean refresh) throws Exception {
        return new DefaultChapterFetcher().fetchChapters(chapterCache, bookType, cpId, bakUrl, rawName, action, refresh);
    }

    public static ApiResult loadContent(ChapterItem chapterItem, String bulkDownloadUrl, String localPath) {
        // A chapter with a non-empty download URL goes to the compat loader, which downloads
        // bulkDownloadUrl. Anything else, including a null chapter, goes to the SDK loader, which
        // reads ids from chapterItem.
        ContentLoader contentLoader = null;
        if (chapterItem != null && !TextUtils.isEmpty(chapterItem.getDownloadUrl())) {
            contentLoader = new CompatContentLoader();
        } else {
            contentLoader = new SdkContentLoader();
        }
        return contentLoader.loadContent(chapterItem, bulkDownloadUrl, localPath);
    }

    public static ApiResult loadContentByUrl(String bookid, String chapterid, String localPath) {
        return new SdkContentLoader().loadContentByUrl(bookid, chapterid, localPath);
    }

    /**
     * Blocks the calling thread until a pay callback fires.
     */
    public static com.cloud.reader.data.ChapterInfo2 downloadChapter(Activity context, ChapterCache chapterCache, ChapterItem chapterItem, int bucketId, String userId, com.cloud.reader.data.ChapterInfo2 chapterinfo2) {
        return new DownloadController().downloadChapter(context, chapterCache, chapterItem, bucketId, userId, chapterinfo2);
    }

    /**
     * Blocks while the order dialog is open and for at least 3000 ms in total.
     */
    public static ApiResult loadOrder(Activity activity, OrderInfo... task) {
        return new DownloadController().loadOrder(activity, task);
    }
}
