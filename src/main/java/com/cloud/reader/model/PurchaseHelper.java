/*
 * Turns book purchase and purchased-chapter requests into ApiResult values and runs them off the
 * UI thread. PurchaseQueryTask and BatchPurchaseTask can only be made through createQueryTask and
 * createBatchTask; they do their work in doInBackground and report through
 * PurchaseCallback.onResult on the UI thread, while batch items not unzipped here reach the caller
 * through onItemReady. queryPurchase, sumBatchPurchase and batchPurchase fetch an XML response and
 * read resultState/code: 0 is success, usually giving code 5; 10 goes to parseItemPayList; any
 * other value becomes -12 with the server's description and errors. For a -12 carrying code 4,
 * with retry true and a loaded user, they auto-login, swap the session id in the URL and try once
 * more. Purchased chapter ids come from the server into PurchaseCache, keyed by the request URL.
 */
package com.cloud.reader.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.logging.UrlEncoder;
import com.cloud.logging.XmlUtils2;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.ResultItem;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.common.PayUrlBuilder;
import com.cloud.reader.download.DownloadTask;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.download.DownloadFactory.DownloadRequest;
import com.cloud.reader.download.DownloadFactory.RequestMethod;
import com.cloud.reader.http.MultipartEncoder;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.util.NumberUtils;
import com.cloud.reader.model.ReadRecord;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.login.AutoLoginManager;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 处理图书购买时的网络请求
 */
public class PurchaseHelper {

    /**
     * 购买结果通知项
     */
    public static interface PurchaseCallback {
        /**
         * 购买处理完毕回调
         *
         * @param result 结果
         */
        public void onResult(ApiResult result);

        /**
         * 回调书籍download 链接及名字
         *
         * @param downloadUrl url
         * @param zipName     书名
         */
        public void onItemReady(String downloadUrl, String zipName, int downloadCount);
    }

    /**
     * 创建购买对话框的工具类
     */
    public static class PurchaseDialogBuilder {
        private Activity activity;
        /**
         * The label ids are applied only when the matching listener has been set.
         */
        private int positiveButtonId, negativeButtonId;
        private DialogInterface.OnClickListener negativeListener, positiveListener;

        public PurchaseDialogBuilder(Activity host) {
            this.activity = host;
        }

        /**
         * 创建对话框
         */
        public CommonDialog.AlertDialogBuilder buildDialog(int title_res, ApiResult result, int default_msg_res) {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
            builder.setTitle(title_res);
            // Message precedence is the non-empty description, then the first error, then the
            // default resource; a null result always gets the default.
            if (result != null && !TextUtils.isEmpty(result.getDescription())) {
                builder.setMessage(result.getDescription());
            } else if (result != null && result.getErrors() != null && result.getErrors().size() > 0) {
                builder.setMessage(result.getErrors().get(0));
            } else {
                builder.setMessage(default_msg_res);
            }

            if (positiveListener != null) builder.setPositiveButton(positiveButtonId, positiveListener);
            if (negativeListener != null) builder.setNegativeButton(negativeButtonId, negativeListener);
            // The builder is returned without being shown, so callers can still change it.
            return builder;
        }

        /**
         * 设置确定按钮
         */
        public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            positiveButtonId = resId;
            positiveListener = listener;
        }

        /**
         * 设置取消按钮
         */
        public void setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            negativeButtonId = resId;
            negativeListener = listener;
        }
    }

    /**
     * 批量购买
     */
    public static class BatchPurchaseTask extends AsyncTask<ApiResult, Object, ApiResult> {
        private Activity activity;
        private OrderInfo purchaseParams;
        /**
         * saveDir gets its default in onPreExecute; zipPath is a temporary archive under the
         * resolved download directory.
         */
        private String saveDir, bookTitle, zipPath;
        private PurchaseCallback callback;
        /**
         * Holds the order's count and picks the branch in doInBackground: 6 downloads and unzips
         * here, and any other value hands each URL to the callback.
         */
        private int purchaseType;

        /**
         * Private; instances come from createBatchTask.
         */
        private BatchPurchaseTask(Activity activity, OrderInfo params, String saveDir, PurchaseCallback callback) {
            this.activity = activity;
            this.purchaseParams = params;
            this.saveDir = saveDir;
            this.callback = callback;
        }

        private void showWaiting2() {
            // No spinner is shown for a locked order or without an activity; the show is posted to
            // the UI thread because this is called from doInBackground.
            if (activity == null || purchaseParams.isLocked()) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showWaiting(0);
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A null or empty saveDir falls back to the relative download/ directory.
            this.saveDir = TextUtils.isEmpty(saveDir) ? "download/" : saveDir;
            bookTitle = purchaseParams.getBookName();
            purchaseType = purchaseParams.getCount();
            // The name is the current time in milliseconds, so each task gets its own archive
            // unless two start in the same millisecond.
            zipPath = PathUtil.resolvePath("download/") + System.currentTimeMillis() + ".zip";
        }

        @Override
        protected ApiResult doInBackground(ApiResult... downloadResultInfos) {
            ApiResult result;

            // 下载单本书，存在 saveDir 中的 ${bookName}.txt
            if (LoaderFacade.isSupported(purchaseParams.getBookType())) {
                String fullPath = saveDir + "/" + bookTitle + ".txt";
                // Stops titles that leave saveDir: a bookTitle of ../x makes the canonical target
                // fall outside the base, so -20 comes back before any request.
                if (!isInsideDir(saveDir, fullPath)) {
                    return new ApiResult(-20);
                }
                showWaiting2();
                // The loader writes straight to fullPath, and its ApiResult is returned unchanged.
                result = LoaderFacade.loadContentByUrl(
                        purchaseParams.getChapterId(),
                        purchaseParams.getPrice(),
                        fullPath);
            } else {
                // 下载批量图书并解压
                result = new ApiResult(-90);
                // The result stays -90 when nothing was passed or no info has code 0 or 5.
                if (downloadResultInfos != null && downloadResultInfos.length > 0) {
                    for (ApiResult info : downloadResultInfos) {
                        // Infos with any other code are skipped without touching result.
                        if (info.getCode() == 0
                                || info.getCode() == 5) {
                            String downloadUrl = info.getDownloadUrl();
                            switch (purchaseType) {
                                case 6:
                                    // break only leaves the switch, so the loop goes on and a
                                    // later info can overwrite this -20.
                                    if (!isInsideDir(saveDir, saveDir + "/" + bookTitle)) {
                                        result = new ApiResult(-20);
                                        break;
                                    }
                                    showWaiting2();
                                    DownloadRequest requestor = DownloadUtils
                                            .selectRequest(RequestMethod.get);
                                    // 解压成功后删除临时 zip
                                    result = requestor.openRequest(downloadUrl, zipPath, -1);
                                    if (result != null && result.getCode() == 0) {
                                        // Extraction goes into saveDir under bookTitle; the
                                        // temporary archive is removed only when this also reports
                                        // 0, so after a failed extraction it stays on disk.
                                        result = ZipCompressFile.unzipSingleEntry(zipPath, saveDir, bookTitle);
                                        if (result != null && result.getCode() == 0) {
                                            File zip = new File(zipPath);
                                            if (zip.exists()) {
                                                zip.delete();
                                            }
                                        }
                                    } else {
                                        result = new ApiResult(-9);
                                    }
                                    break;
                                default:
                                    // Called from the worker thread, once for each qualifying
                                    // info; the task's own result stays -90 in this branch.
                                    if (callback != null) {
                                        callback.onItemReady(downloadUrl, bookTitle, purchaseType);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }

            // With several infos, the last assignment wins.
            return result;
        }

        /**
         * Canonical paths resolve .. segments and symbolic links before comparing. The added
         * separator stops base /a/dl from matching /a/dl2/x, and a target equal to the base itself
         * returns false. Any IOException from canonicalizing counts as outside.
         */
        private static boolean isInsideDir(String dir, String path) {
            try {
                String base = new File(dir).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
            } catch (IOException e) {
                Logger.error(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // Runs on the UI thread; a null callback just drops the result.
            if (callback != null) callback.onResult(result);
        }
    }

    /**
     * 处理批量购买查询结果
     */
    public static class PurchaseQueryTask extends AsyncTask<OrderInfo, Object, ApiResult> {
        private Activity activity;
        private PurchaseCallback callback;

        /**
         * Private; instances come from createQueryTask.
         */
        private PurchaseQueryTask(PurchaseCallback callback) {
            this.callback = callback;
        }

        /**
         * Optional; unless set before execute, queryPurchases passes a null activity to
         * LoaderFacade.loadOrder.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ApiResult doInBackground(OrderInfo... params) {
            return queryPurchases(params);
        }

        protected ApiResult queryPurchases(OrderInfo... orderInfos) {
            ApiResult result = new ApiResult(-20);
            // A null or empty array, or a null first order, gives -20 without any request.
            if (orderInfos == null || orderInfos.length <= 0 || orderInfos[0] == null) {
                return result;
            }
            // Only the first order's book type decides delegation for the whole batch.
            boolean delegateSafely = LoaderFacade.isSupported(orderInfos[0].getBookType());
            ApiResult catalogResult = result;
            if (delegateSafely) {
                catalogResult = LoaderFacade.loadOrder(activity, orderInfos);
            }

            // A delegated result other than 5 returns at once. Code 5 still runs the pay-URL loop
            // below, but the loop's own result is then replaced by catalogResult.
            if (delegateSafely && catalogResult.getCode() != 5) {
                return catalogResult;
            }

            result = new ApiResult(-20);
            for (OrderInfo info : orderInfos) {
                // State 1 uses the order's tag as a ready-made pay URL; any other state builds one
                // with PayUrlBuilder.
                String payUrl = info.getTag();
                if (info.getState() != 1) {
                    payUrl = PayUrlBuilder.getPayUrl(info);
                }
                Logger.info(payUrl);
                // retry true allows one auto-login retry per order; only the last order's result
                // survives the loop.
                result = PurchaseHelper.queryPurchase(payUrl, true);
            }
            // 由 LoaderFacade 处理的书籍以其结果为准
            if (delegateSafely) {
                result = catalogResult;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            if (callback != null) callback.onResult(result);
        }
    }

    /**
     * A null result shows nothing.
     */
    public static void showPurchaseError(ApiResult result) {
        if (result == null) {
            return;
        }

        // Builds the text as the description, then ':' and each non-empty error followed by ';':
        // description Failed with errors A, empty and B gives Failed:A;B;.
        StringBuilder sb = new StringBuilder(TextUtils.isEmpty(result.getDescription()) ? "" : result.getDescription());
        List<String> list = result.getErrors();
        if (list != null && !list.isEmpty()) {
            sb.append(":");
            for (String tip : list) {
                if (!TextUtils.isEmpty(tip)) sb.append(tip).append(";");
            }
        }
        // The text is empty only with no description and no errors, since any non-empty list adds
        // ':'; then a resource is picked by code: -11 network, -13 data format, anything else a
        // download failure.
        if (TextUtils.isEmpty(sb)) {
            int resId = R.string.download_fail;
            switch (result.getCode()) {
                case -11:
                    resId = R.string.network_error;
                    break;
                case -13:
                    resId = R.string.hint_data_format_error;
                    break;
                default:
                    break;
            }
            ToastUtil.showResLong(resId);
        } else {
            ToastUtil.showLong(sb.toString());
        }
    }

    /**
     * 判断指定图书章节是否已经购买过
     */
    public static boolean isChapterPurchased(String authUrl, String bookType,
                                             int partId, ChapterItem chapter) {
        // This reads through the cache without forcing a refresh. Any exception or an empty set
        // counts as not purchased. A match on either chapter.getChapterId() or chapter.getItemId()
        // is enough.
        try {
            // partId is passed on as the type used to build the pay URL; a cache miss makes a
            // synchronous fetch through parseChapterIds.
            Set<String> set = loadChapterIds(null, authUrl, bookType, partId, false);
            return set != null && !set.isEmpty() && chapter != null
                    && (set.contains(chapter.getChapterId())
                    || set.contains(chapter.getItemId()));
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * 加载书籍购买章节列表
     */
    public static Set<String> loadChapterIds(String accountName, String url, String bookType, int partId, boolean forceRefresh) throws Exception {
        // url is also the cache key. A miss or forced refresh returns a new set; when offline it
        // stays empty and is not cached, so the next call tries the network again.
        Set<String> ids = null;
        if (!forceRefresh && PurchaseCache.hasCachedChapters(url)) {
            // The cached set itself is returned, not a copy, which lets addChapterIds add ids in
            // place.
            ids = PurchaseCache.getCachedChapters(url);
        } else {
            ids = new HashSet<String>();
            if (DownloadUtils.isNetworkConnected()) {
                parseChapterIds(url, PayUrlBuilder.buildBookTypePayUrl(accountName, url, bookType, partId), ids);
            }
        }
        return ids;
    }

    /**
     * 同步方式请求书籍已购买章节，结果写入缓存
     *
     * @param cacheKey 缓存键
     * @param url      请求地址
     * @param ids      章节ID集合
     */
    private static void parseChapterIds(String cacheKey, String url, Set<String> ids) {
        // A null stream skips parsing and caching, leaving ids empty and the cache unchanged.
        InputStream is = DownloadUtils.selectRequest(RequestMethod.get).fetchStream(url, -1);
        if (is != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(is, "UTF-8");
                int eventType = parser.getEventType();
                String curName = "", code = "0";
                // 读到文档结束或返回码不为 0 为止
                while (eventType != XmlPullParser.END_DOCUMENT && code.equals("0")) {
                    // getName is read for every event but only matters on START_TAG.
                    curName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Tag names match case-insensitively; a code other than 0 ends the
                            // loop and keeps the ids read so far.
                            if ("code".equalsIgnoreCase(curName)) {
                                // code 标签
                                code = parser.nextText().trim();
                                Logger.debug("code: " + code);
                            } else if ("chapterid".equalsIgnoreCase(curName)) {
                                // 章节ID
                                String id = parser.nextText().trim();
                                Logger.debug("chapterID: " + id);
                                // Duplicate ids collapse because ids is a set.
                                ids.add(id);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                // 数据格式错误
                e.printStackTrace();
            } catch (IOException e) {
                // IO 错误
                e.printStackTrace();
            }

            // Runs even after a parse or IO error, so the ids read before the failure become the
            // cached entry. extendesCache true keeps a first login after a null snapshot from
            // clearing the map here.
            PurchaseCache.putCachedChapters(cacheKey, ids, true);
        }
    }

    /**
     * 添加已经购买章节
     *
     * @param chapterIds
     */
    public static void addChapterIds(String key, String bookType, int type, String... chapterIds) {
        // Null or empty varargs do nothing; otherwise they are wrapped for the collection
        // overload.
        if (chapterIds != null && chapterIds.length > 0) {
            addChapterIds(key, bookType, type, Arrays.asList(chapterIds));
        }
    }

    public static void addChapterIds(String cacheKey, String bookType, int type, Collection<String> chapterIds) {
        // An empty key or no ids is a no-op.
        if (TextUtils.isEmpty(cacheKey) || chapterIds == null || chapterIds.isEmpty())
            return;
        try {
            // On a cache hit the new ids go into the cached set in place; on a miss the set is
            // fetched (and cached if a response arrives) before the merge.
            Set<String> ids = loadChapterIds(null, cacheKey, bookType, type, false);
            if (ids != null) {
                ids.addAll(chapterIds);
            } else {
                ids = new HashSet<String>();
                ids.addAll(chapterIds);
                PurchaseCache.putCachedChapters(cacheKey, ids, false);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * 获取所有的章节id，判断是否购买过
     */
    public static Set<String> fetchChapterIds(OrderInfo order) {
        // ids is a fresh set, so the result is never null and changing it leaves the cache alone.
        Set<String> ids = new HashSet<String>();
        // Only orders whose count is 5 are looked up. note serves as the URL and cache key,
        // retryTimes as the type, and the cache is always bypassed; failures are logged and leave
        // the set empty.
        if (order != null && order.getCount() == 5) {
            try {
                Set<String> values = loadChapterIds(null, order.getNote(), order.getBookType(), order.getRetryTimes(), true);
                ids.addAll(values);
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
        return ids;
    }

    /**
     * Needed because the task constructors are private.
     */
    public static PurchaseQueryTask createQueryTask(PurchaseCallback callback) {
        return new PurchaseQueryTask(callback);
    }

    public static BatchPurchaseTask createBatchTask(Activity activity, OrderInfo params, String saveDir, PurchaseCallback callback) {
        return new BatchPurchaseTask(activity, params, saveDir, callback);
    }

    /**
     * 查询购买结果
     */
    public static ApiResult queryPurchase(String requestUrl, boolean retry) {
        // Outcomes: -20 for an empty URL, -11 when no document returns, -12 for server errors or
        // any exception, 5 for code 0 with a download URL. Code 0 without a URL keeps -90 but
        // still gets the pay type and return message.
        ApiResult result = new ApiResult(-90);
        if (!TextUtils.isEmpty(requestUrl)) {
            try {
                DownloadRequest requestor = DownloadUtils.selectRequest(RequestMethod.get);
                Document document = requestor.fetchXml(requestUrl, -1);
                if (document != null) {
                    Element element = document.getDocumentElement();
                    if (element != null && element.hasChildNodes()) {
                        String text = XmlUtils2.findText(element, "resultState/code");
                        if ("0".equals(text)) {
                            String url = XmlUtils2.findText(element, "data/item/downloadUrl");
                            if (!TextUtils.isEmpty(url)) {
                                result = new ApiResult(5);
                                // 对下载链接中的文件名做 URL 编码
                                int start = url.lastIndexOf("/"), end = url.lastIndexOf(".");
                                // The encoding needs a dot after the last slash: a URL ending in
                                // /dir.v2/file has its last dot before the last slash and stays
                                // unchanged.
                                if (start > 0 && end > start) {
                                    String filename = url.substring(start + 1, end);
                                    String encoded = UrlEncoder.encode(filename, "utf-8");
                                    // Any '+' the encoder emits becomes %20.
                                    encoded = encoded.replace("+", "%20");
                                    // ++start moves past the slash so the prefix keeps it, and
                                    // substring(end) keeps the extension with its dot.
                                    StringBuilder sb = new StringBuilder(url.substring(0, ++start));
                                    sb.append(encoded).append(url.substring(end));
                                    url = sb.toString();
                                }
                                result.setDownloadUrl(url);
                            }

                            text = XmlUtils2.findText(element, "data/item/type");
                            result.setPayType(DownloadTask.parseType(text));

                            text = XmlUtils2.findText(element, "data/item/returnmsg");
                            result.setReturnMessage(text);
                        } else {
                            // 10 为特殊状态的处理，特殊对话框的显示
                            if ("10".equals(text)) {
                                result = parseItemPayList(element, text);
                            } else {
                                // 通用错误类型
                                String desp = XmlUtils2.findText(element, "resultState/description");
                                // Carries the raw code text as the result code, plus the
                                // description; each errorList/error text is then added.
                                result = new ApiResult(-12, text, desp);
                                Element elem = XmlUtils2.findElement(element, "resultState/errorList");
                                if (elem != null) {
                                    List<Element> list = XmlUtils2.findElements(elem, "error");
                                    if (list != null && !list.isEmpty()) {
                                        for (Element single : list) {
                                            desp = XmlUtils2.getText(single);
                                            result.addError(desp);
                                        }
                                    }
                                }

                                // 未登录的处理
                                if (retry && SessionManager.ensureUserLoaded()
                                        && result != null && result.getCode() == -12
                                        && !TextUtils.isEmpty(result.getResultCode())
                                        && NumberUtils.isNumeric(result.getResultCode())
                                        && Integer.parseInt(result.getResultCode()) == 4) {
                                    // Only a numeric result code of 4 gets here. The retried call
                                    // passes retry false, so at most one auto-login retry happens
                                    // per call.
                                    if (AutoLoginManager.getInstance().tryAutoLogin()) {
                                        requestUrl = UrlUtils.replaceSessionId(requestUrl);
                                        result = queryPurchase(requestUrl, false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // fetchXml gave no document.
                    result = new ApiResult(-11);
                }
            } catch (Exception e) {
                // A -12 from an exception has no result code, so the login retry never applies to
                // it.
                result = new ApiResult(-12);
                Logger.error(e);
            }
        } else {
            result = new ApiResult(-20);
        }

        return result;
    }

    /**
     * POSTs data with multipart headers, saves the response to zipPath, then parses that file as
     * XML through parsePurchaseResult.
     */
    public static ApiResult sumBatchPurchase(String url, byte[] data, String zipPath, boolean retry) {
        Logger.debug(">>>>>>> SumBatchPurchaseUrl: " + url);
        ApiResult result = new ApiResult(-90);
        if (!TextUtils.isEmpty(url)) {
            final RequestMethod method = RequestMethod.post;
            final DownloadRequest requestor = DownloadUtils.selectRequest(method);
            requestor.setData(data);
            requestor.setHeaders(MultipartEncoder.defaultHeaders());
            // 先清除之前的文件，再做下载操作
            File file = new File(zipPath);
            // Clears the previous response first so each attempt starts with no file at zipPath.
            file.delete();
            // 下载文件
            result = requestor.openRequestWithRetry(url, zipPath, true, -1);
            // A failed or null download result is returned as is, without parsing.
            if (result != null && result.getCode() == 0) {
                Document doc = XmlUtils2.parsePath(zipPath);
                result = parsePurchaseResult(doc);
                // 未登录的处理
                if (retry && SessionManager.ensureUserLoaded()
                        && result != null && result.getCode() == -12
                        && !TextUtils.isEmpty(result.getResultCode())
                        && NumberUtils.isNumeric(result.getResultCode())
                        && Integer.parseInt(result.getResultCode()) == 4) {
                    if (AutoLoginManager.getInstance().tryAutoLogin()) {
                        url = UrlUtils.replaceSessionId(url);
                        // retry false on the nested call caps this at one auto-login retry.
                        result = sumBatchPurchase(url, data, zipPath, false);
                    }
                }
            }
        } else {
            result = new ApiResult(-20);
        }
        return result;
    }

    /**
     * 批量购买
     */
    public static ApiResult batchPurchase(String url, byte[] data, String zipPath, boolean retry) {
        Logger.debug(">>>>>>> BatchPurchaseUrl: " + url);
        ApiResult result = new ApiResult(-90);
        if (!TextUtils.isEmpty(url)) {
            final RequestMethod method = RequestMethod.post;
            final DownloadRequest requestor = DownloadUtils.selectRequest(method);
            requestor.setData(data);
            requestor.setHeaders(MultipartEncoder.defaultHeaders());
            // 先清除之前的文件，再做下载操作
            File file = new File(zipPath);
            file.delete();
            // 下载文件
            result = requestor.openRequestWithRetry(url, zipPath, true, -1);
            if (result != null && result.getCode() == 0) {
                Document doc = XmlUtils2.parsePath(zipPath);
                result = parseBatchResult(doc);

                // 未登录的处理
                if (retry && SessionManager.ensureUserLoaded()
                        && result != null && result.getCode() == -12
                        && !TextUtils.isEmpty(result.getResultCode())
                        && NumberUtils.isNumeric(result.getResultCode())
                        && Integer.parseInt(result.getResultCode()) == 4) {
                    if (AutoLoginManager.getInstance().tryAutoLogin()) {
                        url = UrlUtils.replaceSessionId(url);
                        // retry false on the nested call caps this at one auto-login retry.
                        result = batchPurchase(url, data, zipPath, false);
                    }
                }
            }
        } else {
            result = new ApiResult(-20);
        }
        return result;
    }

    /**
     * 解析购买结果
     */
    public static ApiResult parsePurchaseResult(Document node) {
        // Code 0 gives 5 with message and hrefurl. A null document or a root without children
        // leaves -90; an exception is logged and returns whatever result was built up to that
        // point.
        ApiResult result = new ApiResult(-90);
        if (node != null) {
            try {
                Element element = node.getDocumentElement();
                if (element != null && element.hasChildNodes()) {
                    String text = XmlUtils2.findText(element, "resultState/code");
                    if ("0".equals(text)) {
                        result = new ApiResult(5);
                        text = XmlUtils2.findText(element, "data/item/message");
                        result.setMessage(text);
                        text = XmlUtils2.findText(element, "data/item/hrefurl");
                        result.setHrefUrl(text);
                    } else {
                        // 10 为特殊状态的处理，特殊对话框的显示
                        if ("10".equals(text)) {
                            result = parseItemPayList(element, text);
                        } else {
                            // 通用错误类型
                            String desp = XmlUtils2.findText(element, "resultState/description");
                            result = new ApiResult(-12, text, desp);
                            Element elem = XmlUtils2.findElement(element, "resultState/errorList");
                            if (elem != null) {
                                List<Element> list = XmlUtils2.findElements(elem, "error");
                                if (list != null && !list.isEmpty()) {
                                    for (Element single : list) {
                                        desp = XmlUtils2.getText(single);
                                        result.addError(desp);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return result;
    }

    /**
     * 解析批量购买的结果
     */
    public static ApiResult parseBatchResult(Document node) {
        // A null document or a root without children leaves -90; an exception is logged and
        // returns the result built so far.
        ApiResult result = new ApiResult(-90);
        if (node != null) {
            try {
                Element element = node.getDocumentElement();
                if (element != null && element.hasChildNodes()) {
                    String text = XmlUtils2.findText(element, "resultState/code");
                    if ("0".equals(text)) {
                        result = new ApiResult(5);
                        Element elem = XmlUtils2.findElement(element, "data");
                        if (elem != null) {
                            String count = elem.getAttribute("downloadcount");
                            // Non-digit values are ignored; the inner try covers all-digit values
                            // too big for int, such as 99999999999.
                            if (!TextUtils.isEmpty(count) && TextUtils.isDigitsOnly(count)) {
                                try {
                                    result.setDownloadCount(Integer.parseInt(count));
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                            }
                            text = elem.getAttribute("message");
                            result.setBatchMessage(text);
                        }
                        // 获取书籍章节列表
                        List<Element> list = XmlUtils2.findElements(element, "data/item");
                        if (list != null && list.size() > 0) {
                            for (Element single : list) {
                                if (single != null) {
                                    String id = single.getAttribute("id");
                                    text = XmlUtils2.findText(single, "downloadUrl");
                                    if ((!TextUtils.isEmpty(id)) && (!TextUtils.isEmpty(text))) {
                                        // 对下载链接中的文件名做 URL 编码
                                        int start = text.lastIndexOf("/"), end = text.lastIndexOf(".");
                                        if (start > 0 && end > start) {
                                            String filename = text.substring(start + 1, end);
                                            String encoded = UrlEncoder.encode(filename, "utf-8");
                                            encoded = encoded.replace("+", "%20");
                                            StringBuilder sb = new StringBuilder(text.substring(0, ++start));
                                            sb.append(encoded).append(text.substring(end));
                                            text = sb.toString();
                                        }
                                        result.putDownloadUrl(id, text);
                                    }
                                }
                            }
                        }
                    } else {
                        // 10 为特殊状态的处理，特殊对话框的显示
                        if ("10".equals(text)) {
                            result = parseItemPayList(element, text);
                        } else {
                            // 通用错误类型
                            String desp = XmlUtils2.findText(element, "resultState/description");
                            result = new ApiResult(-12, text, desp);
                            Element elem = XmlUtils2.findElement(element, "resultState/errorList");
                            if (elem != null) {
                                List<Element> list = XmlUtils2.findElements(elem, "error");
                                if (list != null && !list.isEmpty()) {
                                    for (Element single : list) {
                                        desp = XmlUtils2.getText(single);
                                        result.addError(desp);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return result;
    }

    public static ApiResult parseItemPayList(Element element, String retCode) {
        String text;
        // Always -12 with retCode as extra, so callers can tell this from other errors by the
        // extra value.
        ApiResult result = new ApiResult(-12);
        result.setExtra(retCode);
        Element elem = XmlUtils2.findElement(element, "data");
        if (elem != null) {
            text = elem.getAttribute("iserror");
            // Detail fields are filled only when iserror is exactly 1 and data has at least one
            // item, and then only from the first item.
            if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                if ("1".equals(text)) {
                    List<Element> items = XmlUtils2.findElements(element, "data/item");
                    if (items != null && items.size() > 0) {
                        Element item = items.get(0);
                        if (item != null) {
                            text = XmlUtils2.findText(item, "headtitle");
                            result.setHeadTitle(text);
                            text = XmlUtils2.findText(item, "toptip");
                            result.setTopTip(text);
                            text = XmlUtils2.findText(item, "bottomtip");
                            result.setBottomTip(text);
                            ArrayList<ResultItem> list = new ArrayList<ResultItem>();
                            List<Element> payItems = XmlUtils2.findElements(item, "paylist/payitem");
                            if (payItems != null && payItems.size() > 0) {
                                for (Element payItem : payItems) {
                                    if (payItem != null) {
                                        String src = payItem.getAttribute("src");
                                        String href = payItem.getAttribute("href");
                                        String title = payItem.getAttribute("title");
                                        String islastpay = payItem.getAttribute("islastpay");
                                        String acttype = payItem.getAttribute("acttype");
                                        // A missing or non-numeric acttype is logged and falls
                                        // back to 0.
                                        int cmd = 0;
                                        try {
                                            cmd = Integer.parseInt(acttype);
                                        } catch (Exception e) {
                                            Logger.error(e);
                                        }
                                        // islastpay counts as true only when it is exactly 1.
                                        list.add(new ResultItem(src, title, href,
                                                TextUtils.equals("1", islastpay),
                                                cmd));
                                    }
                                }
                            }
                            result.setPayItems(list);
                            text = XmlUtils2.findText(item, "isgiftbuy");
                            result.setGiftBuy(text);
                            text = XmlUtils2.findText(item, "adtip");
                            result.setAdTip(text);
                        }
                    }
                }
            }
        }
        return result;
    }

    public static void validateOrderState(OrderInfo info) {
        if (info != null && info.getTimestamp() != -1) {
        }
    }
}
