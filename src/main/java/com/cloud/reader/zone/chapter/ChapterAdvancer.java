/*
 * Runs a chapter download task on its own thread, fetching chapters one by one through the
 * subclass hooks hasNext, downloadNext and downloadFree, and storing them under a download folder
 * named after the book key or id. run checks the network, loops while the task is running, has
 * items and is not stopped, then reports completion and cleans up. Progress goes to DownloadHelper
 * under a key joined from item id and chapter name, and the listener is told which page and key
 * changed. stop() and run() share the running flag, so whichever clears it first does the cleanup.
 */
package com.cloud.reader.zone.chapter;

import android.app.Activity;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.model.PurchaseHelper;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.ResTypeParser;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;
import com.cloud.reader.zone.novelzone.TROChapterActivity;
import com.toutiao.reader.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;

public abstract class ChapterAdvancer extends Thread {

    /**
     * Set true when run begins; stop() clears it, which ends the download loop and makes run skip
     * its own cleanup and finishDownload stay silent.
     */
    protected boolean running;
    public int chapterCount;
    private String sourceId;
    private String sourceName;
    private String sourceUrl;

    private String bookId;
    private String bookKey;
    private String cacheDir;
    /**
     * Set by setPendingUrl to mark that a pending URL has been queued.
     */
    protected boolean urlAdded;
    private boolean allowDownload;
    /**
     * Supplies the base URL and builds the purchase requests used by downloadItem and
     * downloadChapter.
     */
    protected ChapterCache cache;
    protected Activity activity;

    /**
     * Checked by the run loop alongside running; setting it stops the loop but, unlike stop(),
     * leaves the list and queue for run's cleanup.
     */
    private boolean stopped;
    private boolean finished;
    private boolean cancelled;
    private boolean notified;
    protected Listener listener;
    private String lastUrl;
    private boolean ready;
    /**
     * Used as the download base when the cache has no base URL.
     */
    private String fallbackPath;
    /**
     * Ids kept so the same chapter is not offered twice; setPendingUrl also stores its URL here.
     */
    private HashSet<String> queuedIds;
    protected List<ChapterItem> chapterList;
    private String referer;
    /**
     * In batch mode the task is not started by DownloadHelper.startTask and reports its progress
     * per step.
     */
    protected boolean batchMode;
    private boolean downloadAll;
    private String taskString;
    /**
     * The chapter menu entry that created the task.
     */
    public int loadType;

    public ChapterAdvancer(String bookId, String bookKey) {
        super("chapter_advancer");
        // The task registers itself as the current one before its fields are set, replacing any
        // earlier task in DownloadHelper.
        DownloadHelper.setTask(this);
        this.bookId = bookId;
        this.bookKey = bookKey;
        cache = new ChapterCache();
        queuedIds = new HashSet<String>();
        cacheDir = null;
        allowDownload = true;
        lastUrl = null;
        ready = true;
        finished = false;
        stopped = false;
        cancelled = false;
        notified = false;
    }

    public void setCacheDir(String dir) {
        this.cacheDir = dir;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setAllowDownload(boolean allow) {
        this.allowDownload = allow;
    }

    public boolean isAllowDownload() {
        return this.allowDownload;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String url) {
        this.referer = url;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
    }

    public void setDownloadAll(boolean downloadAll) {
        this.downloadAll = downloadAll;
    }

    public boolean isDownloadAll() {
        return downloadAll;
    }

    /**
     * Keeps the message the task has for the reader, handed on by DownloadHelper.getTaskString.
     */
    public void showMessage(String message) {
        this.taskString = message;
    }

    public String getTaskString() {
        return taskString;
    }

    /**
     * Checks before the thread starts whether the task may run; force accepts a pending purchase
     * without asking. Tasks without a payment step can always start.
     */
    public boolean canStart(boolean force) {
        return true;
    }

    /**
     * Calls the listener at most once per task; if no listener is set the flag stays false, so a
     * later call after setListener still reports.
     */
    protected final void notifyTaskDone() {
        if (!isNotified()) {
            if (listener != null) {
                setNotified(true);
                listener.onTaskStateChanged(this, isFinished(), getReferer());
            }
        }
    }

    /**
     * Builds the local path and a purchase request for the item; when the order state is not 1 the
     * request tag is swapped for a pay URL, and only a query result with code 5 leads on to the
     * zip download, using the item id as the source id.
     */
    protected void downloadItem(ChapterItem item, boolean isDouble) {
        if (item == null) {
            return;
        }

        String fullName = buildLocalPath(item.getChapterName(),
                item.getFileEnding());
        int resType = ResTypeParser.parseResType(sourceId);
        OrderInfo info = cache.buildRequest(item, fullName, resType, isDouble);
        if (info != null) {
            String url = info.getTag();
            if (info.getState() != 1) {
                url = PayUrlBuilder.getPayUrl(info);
            }
            ApiResult result = PurchaseHelper.queryPurchase(url, true);
            if (result != null && result.getCode() == 5) {
                String downloadUrl = result.getDownloadUrl();
                this.downloadZipChapter(item.getItemId(),
                        item.getChapterName(), downloadUrl, item.getPageIndex());
            }
        }
    }

    /**
     * Downloads a zip to a timestamped file under temp/, then unzips only the entry named filename
     * into the book's download folder. With test at 0, the first report picks a value in 0..37;
     * the next call moves test to 50 and then 87, so the second report lands in 50..87 before the
     * final 100.
     */
    protected void downloadZipChapter(String sourceId, String filename,
            String downloadUrl, int chpIndex) {
        // Any empty argument or a cancelled task leaves the chapter untouched and reports no
        // progress.
        if (TextUtils.isEmpty(sourceId) || TextUtils.isEmpty(filename)
                || TextUtils.isEmpty(downloadUrl) || cancelled) {
            return;
        }

        String key = DownloadHelper.joinKey(sourceId, filename);
        int test = 0;
        reportProgressRange(chpIndex, key, test, test += 37);

        String target = PathUtil.resolvePath("temp/")
                + System.currentTimeMillis() + ".zip";
        ApiResult result = DownloadUtils
                .selectRequest(DownloadFactory.RequestMethod.get)
                .openRequest(downloadUrl, target, -1);
        if (result != null && result.getCode() == 0 && !cancelled) {

            reportProgressRange(chpIndex, key, test += 13, test += 37);

            int err = ZipCompressFile.unzipSingleEntry(target,
                    getDownloadDir(), filename).getCode();
            // The temporary zip is removed only after a successful unzip; on an unzip error it
            // stays in temp/, yet progress still reaches 100.
            if (err == 0) {
                File file = new File(target);
                if (file.exists()) {
                    file.delete();
                }
            }

            reportProgressValue(chpIndex, key, 100);
            pauseBriefly();
        } else {
            // A failed or cancelled request deletes whatever partial temp file was written.
            new File(target).delete();
            Logger.error("$$  == Download chapter fail: " + filename + " ==");
        }
    }

    /**
     * Downloads a chapter from the cache's base URL, or the fallback path, joined with the encoded
     * item URL, skipping work when a matching local file already exists.
     */
    protected void downloadChapter(ChapterItem item) {
        if (item == null) {
            return;
        }

        String depotId = item.getItemId();
        String chapter = item.getChapterName();
        String key = DownloadHelper.joinKey(depotId, chapter);

        String screen = null;
        String fullName = buildLocalPath(item.getChapterName(),
                item.getFileEnding());
        if (fullName == null || fullName.isEmpty()) {
            return;
        }

        String fullPath = PathUtil.resolvePath(fullName);
        if (!TextUtils.isEmpty(item.getDownloadUrl())) {
            // URLEncoder turns spaces into "+", so they are rewritten as %20; for "a b" the result
            // is "a%20b".
            String encodeUrl = URLEncoder.encode(item.getDownloadUrl());
            screen = encodeUrl.replace("+", "%20");
        }
        String base = cache.getBaseUrl();
        if (TextUtils.isEmpty(base)) {
            base = getFallbackPath();
        }
        if (TextUtils.isEmpty(base)) {
            Logger.error("$$  == Download chapter fail: " + chapter + " ==");
            return;
        }

        String downloadUrl = base + screen;
        // For zip chapters, an existing .gif counterpart means the chapter is already unpacked;
        // otherwise the download runs when the checked path is missing or the resolved file is
        // empty, with progress first in 0..37 and decompression requested.
        if (fullName.endsWith(".zip")) {
            String decoder = fullName.replace(".zip", ".gif");
            if (PathUtil.exists(decoder)) {
                return;
            }
            decoder = fullName.replace(".gif", ".txt");
            if (!PathUtil.exists(decoder) || new File(fullPath).length() <= 0) {
                int test = 0;
                reportProgressRange(item.getPageIndex(), key, test, test += 37);
                downloadFromUrl(item, downloadUrl, fullName, true);
            }
        } else {
            // Plain chapters are skipped if the file exists; otherwise progress starts in 0..49
            // and no decompression follows.
            if (PathUtil.exists(fullName)) {
                return;
            }
            int test = 0;
            reportProgressRange(item.getPageIndex(), key, test, test += 49);
            downloadFromUrl(item, downloadUrl, fullName, false);
        }
    }

    /**
     * Loads the content into fullName and, when asked, decompresses it with progress in 50..86,
     * then reports 100 and pauses. A cancelled task or a null result counts as a failure and is
     * only logged.
     */
    protected void downloadFromUrl(ChapterItem item, String url,
            String fullName, boolean needDecompress) {
        Logger.debug(url);

        // Progress here is keyed by chapter index, while the callers report by page index.
        int chpIndex = item.getChapterIndex();
        String bookId = item.getItemId();
        String chapter = item.getChapterName();

        boolean result = false;

        ApiResult apiResult = LoaderFacade.loadContent(item, url, fullName);
        if (apiResult != null && !cancelled) {
            if (apiResult.getCode() == 0) {
                result = true;
                String gif = null;
                String key = DownloadHelper.joinKey(bookId, chapter);
                if (needDecompress) {
                    int test = 50;
                    reportProgressRange(chpIndex, key, test, test += 36);
                    gif = ChapterPageLoader.decompressZip(fullName, chapter);
                }

                if (gif == null || gif.length() == 0) {
                }

                reportProgressValue(chpIndex, key, 100);

                pauseBriefly();
            } else if (apiResult.getCode() != -90) {
                String fullPath = PathUtil.resolvePath(fullName);
                new File(fullPath).delete();
                ToastUtil.showShort(apiResult.getMessage());
                List<String> logs = apiResult.getErrors();
                if (logs != null) {
                    for (String string : logs) {
                        Logger.error(string);
                    }
                }
            }
        }

        if (!result) {
            Logger.error("$$ == Download chapter fail:" + chapter + " ==");
        }
    }

    public void onItemsLoaded(ChapterItem[] items, String baseUrl)
            throws Exception {
    }

    /**
     * Final so subclasses cannot alter the loop; they act only through hasNext, downloadNext and
     * downloadFree.
     */
    @Override
    public final void run() {
        this.running = true;
        if (DownloadUtils.isNetworkConnected()) {
            // When downloadFree returns false, no progress, loop or finish message happens, but
            // the cleanup below still runs.
            if (downloadFree()) {
                boolean downloaded = false;
                if (listener != null) {
                    listener.onProgress(0);
                    reportTotal(0);
                }
                // An exception from downloadNext is logged and the loop tries the next item;
                // downloaded turns true only after a step that returned normally.
                while (running && hasNext() && !isStopped()) {
                    if (DownloadUtils.isNetworkConnected()) {
                        try {
                            downloadNext();
                            downloaded = true;
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    } else {
                        // Losing the network mid-run reports state 1 and ends the loop without a
                        // finish message.
                        downloaded = false;
                        if (listener != null) {
                            listener.onStateChanged(1);
                        }
                        break;
                    }
                }

                // With nothing downloaded and an empty or null list, progress is forced to 100 so
                // the listener does not wait on 0.
                if (listener != null && !downloaded
                        && (chapterList == null || chapterList.isEmpty())) {
                    listener.onProgress(100);
                    reportTotal(100);
                }

                // If every step failed while the list still has items, no finish message is shown.
                if (downloaded || chapterList == null || chapterList.isEmpty()) {
                    finishDownload();
                }
            }

        } else {
            ToastUtil.showResShort(R.string.common_message_netConnectFail);
        }

        // Skipped after stop(), which has already cleared the list and queue and unregistered the
        // task.
        if (running) {
            if (chapterList != null) {
                chapterList.clear();
            }

            clearQueued();
            DownloadHelper.setTask(null);
            this.running = false;
        }
    }

    /**
     * Prefers the book key over the book id; with key "k/1" this gives "download/" plus that key
     * with illegal characters stripped.
     */
    private String getDownloadDir() {
        String id = TextUtils.isEmpty(this.bookKey) ? bookId : this.bookKey;
        return "download/" + AppUtils.stripIllegalChars(id);
    }

    /**
     * Returns null for an empty chapter name; names already ending in .gif keep their ending,
     * others get the suffix, so "Ch1" with ".txt" becomes "download/<id>/Ch1.txt".
     */
    protected String buildLocalPath(String chapterName, String suffix) {
        String path = null;
        if (!TextUtils.isEmpty(chapterName)) {
            if (!chapterName.endsWith(".gif")) {
                chapterName += suffix;
            }

            path = getDownloadDir() + File.separator + chapterName;
        }

        return path;
    }

    /**
     * Returns true in this class whatever noSleep is.
     */
    public boolean shouldContinue(boolean noSleep) {
        return true;
    }

    /**
     * Only reports state 0 and shows the end toast while the task is still running, so a stopped
     * task finishes silently.
     */
    public void finishDownload() {
        if (this.running) {
            if (listener != null) {
                listener.onStateChanged(0);
            }
            ToastUtil.showResLong(R.string.end_chapter_download);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public synchronized void start() {
        if (listener != null) {
            listener.onStart();
        }

        super.start();
    }

    public abstract boolean hasNext();

    public abstract void downloadNext() throws Exception;

    public abstract boolean downloadFree();

    /**
     * For a free task the item must be in the current list and not queued; for a novel downloader
     * its order, from chapter index, page index and a page size of 20, must be at least the task's
     * count offset; any other task only needs the item to be unqueued. A null item is never
     * downloadable.
     */
    public final boolean canDownload(ChapterItem item) {
        boolean downloadable = false;
        if (item != null) {
            if (this instanceof FreeChapterTask) {
                downloadable = chapterList != null && chapterList.contains(item)
                        && isNotQueued(item);
            } else if (this instanceof NovelChapterDownloader) {
                NovelChapterDownloader task = (NovelChapterDownloader) this;
                int offset = task.getCountOffset();
                int pageSize = 20;
                int order = DownloadHelper.calcPageIndex(item.getChapterIndex(),
                        item.getPageIndex(), pageSize);
                downloadable = order >= offset && isNotQueued(item);
            } else {
                downloadable = isNotQueued(item);
            }
        }

        return downloadable;
    }

    /**
     * A null item counts as queued; with no queue set, every non-null item counts as not queued.
     */
    private boolean isNotQueued(ChapterItem item) {
        boolean notQueued = false;
        if (item != null) {
            notQueued = queuedIds == null
                    || (queuedIds != null && !queuedIds.contains(item
                            .getItemId()));
        }

        return notQueued;
    }

    /**
     * Records the URL in the queue and tells the listener; an empty URL is not added but the
     * listener is still called.
     */
    public void setPendingUrl(String pendingUrl) {
        urlAdded = true;
        addQueued(pendingUrl);
        if(listener != null){
        	listener.onUrlChanged(pendingUrl);
        }
        
    }

    /**
     * Clears running first so the run loop ends and run skips its cleanup; the listener gets a
     * null URL to drop any pending one.
     */
    public void stop(boolean showHint) {
        this.running = false;
        if (chapterList != null) {
            chapterList.clear();
        }

        clearQueued();
        DownloadHelper.setTask(null);
        if (listener != null) {
            listener.onUrlChanged(null);
        }

        if (showHint) {
            ToastUtil.showResShort(R.string.hint_stop_download);
        }
    }

    public void clearQueued() {
        if (queuedIds != null) {
            queuedIds.clear();
        }
    }

    /**
     * Returns false for an empty id or one already present, as HashSet.add does.
     */
    public boolean addQueued(String id) {
        boolean added = false;
        if (queuedIds != null && !TextUtils.isEmpty(id)) {
            added = queuedIds.add(id);
        }

        return added;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookKey() {
        return bookKey;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public void setSource(String id, String name, String url) {
        this.sourceId = id;
        this.sourceName = name;
        this.sourceUrl = url;
    }

    public String getFallbackPath() {
        return fallbackPath;
    }

    public void setFallbackPath(String fallbackPath) {
        this.fallbackPath = fallbackPath;
    }

    /**
     * Reports a value picked between min and max rather than real byte progress.
     */
    protected void reportProgressRange(int pageIndex, String key, int min,
            int max) {
        reportProgressValue(pageIndex, key, randomBetween(min, max));
    }

    /**
     * Stores the value in DownloadHelper first; the listener gets only page index and key, not the
     * value.
     */
    protected void reportProgressValue(int pageIndex, String key, int value) {
        DownloadHelper.putProgress(key, value);
        if (listener != null) {
            
            listener.onFileProgress(pageIndex, key);
        }
    }

    /**
     * Math.random lies in [0, 1), so after rounding the value covers min..max; for 50 and 87 a
     * draw of 0.5 gives 68.5, rounded to 69.
     */
    private int randomBetween(int min, int max) {
        return (int) Math.round(Math.random() * (max - min) + min);
    }

    /**
     * Pauses 100 ms after each chapter; an interruption is logged and the method returns.
     */
    protected void pauseBriefly() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            Logger.error(e);
        }
    }

    protected void reportTotal(int value) {
        DownloadHelper.putTotal(value);
    }

    /**
     * Only a TROChapterActivity is finished; other activities are left open.
     */
    protected void finishActivityIfTro() {
        if (activity != null && activity instanceof TROChapterActivity) {
            activity.finish();
        }
    }

    /**
     * onProgress and onResult do nothing unless overridden; the other callbacks must be
     * implemented.
     */
    public static abstract class Listener {

        public abstract void onStart();

        public void onProgress(int value) {
        }

        public void onResult(ApiResult result) {
        }

        public abstract void onUrlChanged(String url);

        public abstract void onStateChanged(int state);

        public abstract void onFileProgress(int pageIndex, String key);
        
        public abstract void onTaskStateChanged(ChapterAdvancer task,
                boolean finished, String url);

    }

}
