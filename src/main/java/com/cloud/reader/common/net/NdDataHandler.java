/*
 * Fetches protocol data over HTTP by GET or POST and builds a result object from the response
 * bytes through that class's byte[] constructor. Successful responses are cached to disk, and the
 * outcome is posted as a message to this Handler so that callbacks run on its looper. Async
 * requests run as prioritized tasks tagged with an id taken at construction; destroy cancels those
 * tasks and stops further callback delivery. Cached copies are found by a path hashed from the
 * user, request and params, and are reused while the file's age is within a lifetime chosen per
 * request type. Message 2101 carries a result to onResult, and message 2102 carries an error code
 * to onProgress.
 */
package com.cloud.reader.common.net;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.common.priority.PriorityCallable;
import com.cloud.reader.common.priority.PriorityExecutorManager;
import com.cloud.reader.common.priority.SequenceGenerator;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.download.FileDownloader;
import com.cloud.reader.http.MultipartEncoder;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.session.SessionManager;
import com.cloud.reader.zone.session.UserInfo2;
import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.NdResultData;
import com.obnoren.protocol.binary.SuperByteNdData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class NdDataHandler extends Handler {
    /**
     * Id drawn from the shared sequence at construction. It is passed to every task this handler
     * submits and to the cancel calls in destroy, so destroy cancels only this handler's tasks.
     */
    private final int poolSize;
    /**
     * Set by destroy; once true, handleMessage drops every result and error message, including
     * messages already queued.
     */
    private boolean destroyed;

    public NdDataHandler() {
        super();
        poolSize = SequenceGenerator.getInstance().nextId();
        resetState();
    }
    public NdDataHandler(Looper looper) {
        super(looper);
        poolSize = SequenceGenerator.getInstance().nextId();
        resetState();
    }
    private void resetState() {
        destroyed = false;
    }
    public void destroy() {
        destroyed = true;
        PriorityExecutorManager.getInstance().cancelCacheTasks(poolSize);
        PriorityExecutorManager.getInstance().cancelDataTasks(poolSize);
    }

    /**
     * Blocking fetch with no cache file, no fallback and no callback. The messages it posts carry
     * a null callback and are ignored, so only the return value matters; it is null on any error.
     */
    public final <T> T requestSync(RequestType requestType, int requestId, String url, Class<T> cls) {
        return loadData(requestType, requestId, url, cls, null, null, null, false, null);
    }

    /**
     * Runs on the calling thread. Error codes are set in this order: -104 for an empty url or a
     * null class, then the result of checkPreconditions, then -102 for a null or empty response,
     * then -108 if building the object throws. On success the object is posted as 2101 and also
     * returned.
     */
    public <T> T loadData(RequestType requestType, int requestId, String url, Class<T> cls, RequestParams params, String filePath, T fallback, boolean errorNotify, final CallbackTask<T> callbackTask) {
        int errorCode = 0;
        byte[] loadResult = null;
        T data = null;
        if (TextUtils.isEmpty(url) || cls == null) {
            errorCode = -104;
        } else {
            errorCode = checkPreconditions(requestType);
        }
        if (errorCode == 0) {
            loadResult = DownloadUtils.getHttpRequest().fetchBytes(url, -1, new DownloadFactory.ProgressListener() {

                @Override
                public void onProgress(int progress) {
                }
            });
            if (loadResult == null || loadResult.length <= 0) {
                errorCode = -102;
            } else {
                try {
                    data = cls.getConstructor(new Class[]{byte[].class}).newInstance(new Object[]{loadResult});
                    boolean needCache = false;
                    long lastModified = System.currentTimeMillis();
                    if (!TextUtils.isEmpty(filePath)) {
                        // Only BaseNdData results with a success state are cached and stamped. An
                        // ACT SuperByteNdData also needs a positive nextUpdateTimeSpan, because
                        // that span is its cache lifetime in requestAsyncInternal.
                        if (data instanceof BaseNdData
                        ) {
                            if (((BaseNdData) data).resultState == ProtocolStatus.RESULT_SUCCSSED) {
                                if (requestType == RequestType.ACT && (data instanceof SuperByteNdData)) {
                                    if (((SuperByteNdData) data).nextUpdateTimeSpan > 0) {
                                        needCache = true;
                                    }
                                } else {
                                    needCache = true;
                                }
                                ((BaseNdData) data).lastModified = lastModified;
                            }
                        }
                        // The cache file and the returned object get the same timestamp, so the
                        // file's age and the object's lastModified agree.
                        if (needCache) {
                            FileUtils.writeBytesAsync(loadResult, filePath, lastModified);
                        }
                    }
                    obtainMessage(2101, new ResultMessage(requestType, requestId, data, params, callbackTask != null ? callbackTask.getCallback() : null)).sendToTarget();
                } catch (Exception e) {
                    Logger.error(e);
                    errorCode = -108;
                }
            }
        }
        // With errorNotify set and a fallback given (the cached copy passed in by
        // requestAsyncInternal), the failure is hidden: the fallback is posted as a normal result
        // and returned. Otherwise a 2102 message carries the error code.
        if (errorCode != 0) {
            if (fallback != null && errorNotify) {
                obtainMessage(2101, new ResultMessage(requestType, requestId, fallback, params, callbackTask != null ? callbackTask.getCallback() : null)).sendToTarget();
                data = fallback;
            } else {
                ResultMessage<T> failure = new ResultMessage<T>(requestType, requestId, data, params, callbackTask != null ? callbackTask.getCallback() : null);
                failure.errorCode = errorCode;
                obtainMessage(2102, failure).sendToTarget();
            }
        }
        return data;
    }

    /**
     * POST counterpart of loadData. The body bytes and the default multipart headers are set on
     * the POST downloader before fetching. Any success-state BaseNdData is cached, with no ACT
     * lifetime check and no fallback, and every error is posted as 2102.
     */
    public <T> T postData(RequestType requestType, int requestId, String url, Class<T> cls, RequestParams params, String filePath, final CallbackTask<T> callbackTask,
            byte[] bytes) {
        int errorCode = 0;
        T data = null;
        if (TextUtils.isEmpty(url) || cls == null) {
            errorCode = -104;
        } else {
            errorCode = checkPreconditions(requestType);
        }
        if (errorCode == 0) {
            byte[] loadResult = null;
            FileDownloader downloader = (FileDownloader) DownloadUtils.selectRequest(DownloadFactory.RequestMethod.post);
            downloader.setData(bytes);
            downloader.setHeaders(MultipartEncoder.defaultHeaders());
            loadResult = downloader.fetchBytes(url, -1, new DownloadFactory.ProgressListener() {

                @Override
                public void onProgress(int progress) {
                }
            });

            if (loadResult == null || loadResult.length <= 0) {
                errorCode = -102;
            } else {
                try {
                    data = cls.getConstructor(new Class[]{byte[].class}).newInstance(new Object[]{loadResult});
                    long lastModified = System.currentTimeMillis();
                    if (!TextUtils.isEmpty(filePath)) {
                        boolean needCache = false;
                        if (data instanceof BaseNdData) {
                            if (((BaseNdData) data).resultState == ProtocolStatus.RESULT_SUCCSSED) {
                                needCache = true;
                                ((BaseNdData) data).lastModified = lastModified;
                            }
                        }
                        if (needCache) {
                            FileUtils.writeBytesAsync(loadResult, filePath, lastModified);
                        }
                    }
                    obtainMessage(2101, new ResultMessage(requestType, requestId, data, params, callbackTask != null ? callbackTask.getCallback() : null)).sendToTarget();
                } catch (Exception e) {
                    Logger.error(e);
                    errorCode = -108;
                }
            }
        }
        if (errorCode != 0) {

            ResultMessage<T> failure = new ResultMessage<T>(requestType, requestId, data, params, callbackTask != null ? callbackTask.getCallback() : null);
            failure.errorCode = errorCode;
            obtainMessage(2102, failure).sendToTarget();
        }
        return data;
    }

    public <T> Future<?> requestAsync(RequestType requestType, int requestId, String url, Class<T> cls, final RequestParams params, String filePath,
            final ResultCallback<T> resultCallback, boolean cacheFirst) {

        return requestAsyncInternal(requestType, requestId, url, cls, params, filePath, resultCallback, cacheFirst, false, null);
    }

    /**
     * When a latch is given, the task first waits on it, so the caller can hold the request back
     * until the latch is released. The cached copy is loaded before any network call and decides
     * whether a request is needed.
     */
    public <T> Future<?> requestAsyncInternal(final RequestType requestType, final int requestId, final String url, final Class<T> cls, final RequestParams params, final String dataFilePath,
            final ResultCallback<T> resultCallback, final boolean cacheFirst, final boolean errorNotify, final CountDownLatch countDownLatch) {
        Logger.debug("tag: "+requestId+"; url: "+url+"; dataFilePath: "+dataFilePath);
        return PriorityExecutorManager.getInstance().getDataExecutor().submit(new CallbackTask<T>(poolSize, 1, resultCallback) {

            @Override
            public T call() throws Exception {
                if (countDownLatch != null) {
                    countDownLatch.await();
                }
                boolean shouldLaunchRequest = true;
                T result = loadFromFile(requestType, cls, dataFilePath);
                if (result != null) {
                    // Lifetime in milliseconds: ACT uses nextUpdateTimeSpan in seconds (for
                    // example, 30 gives 30000 ms), QT uses 10 minutes, and any other type stays 0.
                    // For ACT, cls must be a SuperByteNdData, because the cast below relies on it.
                    long timeoutMilis = 0;
                    if (requestType == RequestType.ACT) {
                        SuperByteNdData o = (SuperByteNdData) result;
                        if (o.nextUpdateTimeSpan > 0) {
                            timeoutMilis = o.nextUpdateTimeSpan * 1000;
                        }
                    } else if (requestType == RequestType.QT) {
                        timeoutMilis = 1000 * 60 * 10;
                    }
                    // When cacheFirst is true the request always runs and the cached copy is not
                    // posted beforehand; it serves only as the fallback for loadData.
                    shouldLaunchRequest = cacheFirst || isFileExpired(dataFilePath, timeoutMilis);
                    // A cached copy without a lifetime is dropped; a still valid one is delivered right away.
                    if (timeoutMilis == 0) {
                        new File(dataFilePath).delete();
                    } else {
                        if (!shouldLaunchRequest) {
                            obtainMessage(2101, new ResultMessage(requestType, requestId, result, params, getCallback())).sendToTarget();
                        }
                    }
                }
                if (shouldLaunchRequest) {
                    // Passing this task lets loadData read its callback, which is null after
                    // cancellation.
                    return loadData(requestType, requestId, url, cls, params, dataFilePath, result, errorNotify, this);
                }
                return result;
            }
        });
    }

    /**
     * Submits postData as a priority-1 task tagged with this handler's id; no cache is read first.
     */
    public <T> Future<?> postAsync(final RequestType requestType, final int requestId, final String url, final Class<T> cls, final RequestParams params, final String dataFilePath,
            final ResultCallback<T> resultCallback, final byte[] bytes) {
        return PriorityExecutorManager.getInstance().getDataExecutor().submit(new CallbackTask<T>(poolSize, 1, resultCallback) {

            @Override
            public T call() throws Exception {
                return postData(requestType, requestId, url, cls, params, dataFilePath, this, bytes);
            }
        });
    }

    /**
     * QT fetch of NdResultData with no cache path, so loadFromFile finds nothing and the request
     * always goes out.
     */
    public final Future<?> requestQt(int requestId, String url, RequestParams params, ResultCallback<NdResultData> resultCallback) {
        return requestAsync(RequestType.QT, requestId, url, NdResultData.class, params, null, resultCallback, true);
    }

    /**
     * The key is built from the user id (or "__" when there is no user), a fixed host string, the
     * type name, the request id, a fixed version 48, the class's table version, the scene, every
     * public field of params as name=value, and each body entry except nickname. The key's MD5
     * names a .dat file under temp. Adding a public field to RequestParams or to a subclass
     * changes every key. Returns null if building the key fails.
     */
    public String buildCacheFilePath(RequestType requestType, int requestId, RequestParams params, ContentValues boday, Class<?> theClass) {
        String path = null;
        try {
            UserInfo2 user = SessionManager.getCurrentUser();
            StringBuilder builder = new StringBuilder();
            {
                builder.append(user != null ? user.getUserId() : "__").append("http://content.bookhost.example/").append(requestType.name()).append(requestId);
                builder.append("ver").append("=").append(48);
                builder.append("superver").append("=").append(FileUtils.getTableVersion(theClass));
                if (params != null) {
                    builder.append(params.scene);
                    Class<?> paramClass = params.getClass();
                    Field[] fields = paramClass.getFields();
                    if (fields != null && fields.length > 0) {
                        for (Field f : fields) {
                            builder.append(f.getName()).append("=");
                            Class<?> valueType = f.getType();
                            if (valueType == Integer.TYPE) {
                                builder.append(f.getInt(params));
                            } else if (valueType == Long.TYPE) {
                                builder.append(f.getLong(params));
                            } else if (valueType == Float.TYPE) {
                                builder.append(f.getFloat(params));
                            } else if (valueType == Character.TYPE) {
                                builder.append(f.getChar(params));
                            } else if (valueType == Boolean.TYPE) {
                                builder.append(f.getBoolean(params));
                            } else {
                                builder.append(f.get(params));
                            }
                        }
                    }
                }
                if (boday != null && boday.size() > 0) {
                    Set<Map.Entry<String, Object>> set = boday.valueSet();
                    for (Map.Entry<String, Object> value : set) {
                        if (value != null) {
                            String key = value.getKey();
                            Object v = value.getValue();
                            if (!TextUtils.isEmpty(key) && !key.equals("nickname") && v != null) {
                                builder.append(key).append("=").append(v).append(", ");
                            }
                        }
                    }
                }
            }
            Logger.debug( "$$ NdData Name: " + builder);
            path = PathUtil.resolvePath(String.format("temp/%1$s.dat", AppUtils.md5(builder.toString())));
        } catch (Exception e) {
            Logger.error(e);
        }
        return path;
    }

    /**
     * Returns null for a null type or class, or for an empty or unreadable file. DOM is never
     * parsed, so DOM requests never reuse a cache. The file's last-modified time, as set by
     * writeBytes, is copied into the result.
     */
    public <T> T loadFromFile(RequestType requestType, Class<T> cls, String filePath) {
        T data = null;
        if (!(requestType == null || cls == null)) {
            byte[] bytes = FileUtils.readBytes(filePath);
            if (!(bytes == null || bytes.length <= 0)) {
                data = parseBytes(requestType, cls, bytes);
                if (data != null && (data instanceof BaseNdData)) {
                    ((BaseNdData) data).lastModified = new File(filePath).lastModified();
                }
            }
        }
        return data;
    }

    /**
     * QT and ACT both use the byte[] constructor. Construction errors are logged and give null.
     */
    private <T> T parseBytes(RequestType requestType, Class<T> cls, byte[] bytes) {
        T data = null;
        if (!(requestType == null || cls == null)) {
            try {
                switch (requestType) {
                    case QT:
                        data = cls.getConstructor(new Class[]{byte[].class}).newInstance(new Object[]{bytes});
                        break;
                    case ACT:
                        data = cls.getConstructor(new Class[]{byte[].class}).newInstance(new Object[]{bytes});
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return data;
    }

    /**
     * Runs on this handler's looper. Both message kinds are skipped when the callback is null or
     * the handler is destroyed. Errors reach onProgress with the error code in its progress
     * argument.
     */
    @Override
    public void handleMessage(Message message) {
        if (message.what == 2101) {
            if (message.obj == null || !(message.obj instanceof ResultMessage)) {
                return;
            }
            ResultMessage resultMessage = (ResultMessage) message.obj;
            if (!(resultMessage.callback == null || destroyed)) {
                resultMessage.callback.onResult(resultMessage.requestId, resultMessage.data, resultMessage.params);
            }
        } else if (message.what == 2102) {
            if (message.obj != null && (message.obj instanceof ResultMessage)) {
                ResultMessage resultMessage = (ResultMessage) message.obj;
                if (resultMessage.callback != null && !destroyed) {
                    resultMessage.callback.onProgress(resultMessage.requestId, resultMessage.errorCode, resultMessage.params);
                }
            }
        }
    }

    /**
     * Fixed ten-minute lifetime, the same one QT uses.
     */
    public final boolean isExpired(String filePath) {
        return isFileExpired(filePath, 10*60*1000L);
    }

    /**
     * A missing file or an empty path counts as expired. For example, with a 600000 ms lifetime, a
     * file last modified 599999 ms ago is fresh, while one modified 600000 ms ago is expired.
     */
    public boolean isFileExpired(String filePath, long expiredTime) {
        boolean expired = true;
        if (!TextUtils.isEmpty(filePath)) {
            File dataFile = new File(filePath);
            if (dataFile.exists()) {
                expired = System.currentTimeMillis() - dataFile.lastModified() >= expiredTime;
            }
        }
        return expired;
    }

    /**
     * ACT skips the user check. The user check comes first, so a request with no user and no
     * network gets -103, not -100. Returns 0 when both checks pass.
     */
    public static int checkPreconditions(RequestType requestType) {
        int errorCode = 0;
        if (!(SessionManager.ensureUserLoaded() || requestType == RequestType.ACT)) {
            errorCode = -103;
        } else if (!DownloadUtils.isNetworkConnected()) {
            errorCode = -100;
        }
        return errorCode;
    }

    /**
     * Payload of the 2101 and 2102 messages. errorCode is set only on failures and stays 0
     * otherwise.
     */
    public static class ResultMessage<O> {
        public ResultCallback<O> callback;
        public O data;
        public int errorCode;
        public RequestParams params;
        public int requestId;
        public RequestType requestType;

        public ResultMessage(RequestType type, int id, O data, RequestParams params, ResultCallback<O> callback) {
            this.requestId = id;
            this.requestType = type;
            this.data = data;
            this.params = params;
            this.callback = callback;
        }
    }

    /**
     * All public fields here, including useCache, are read by reflection into every cache key that
     * buildCacheFilePath builds.
     */
    public static class RequestParams {
        public boolean useCache = false;
        public int scene;

        public RequestParams(int scene) {
            this.scene = scene;
        }
    }

    public enum RequestType {
        QT, ACT, DOM
    }

    /**
     * Priority task that holds the callback. The first constructor argument is the handler's id,
     * which is used for cancellation.
     */
    public abstract static class CallbackTask<O> extends PriorityCallable<O> {
        private ResultCallback<O> callback;

        public CallbackTask(int poolSize, int priority, ResultCallback<O> callback) {
            super(poolSize, priority);
            this.callback = callback;
        }

        public ResultCallback<O> getCallback() {
            return callback;
        }

        /**
         * After the callback is cleared, any message built later through getCallback carries null,
         * so handleMessage skips it. Messages built earlier keep their callback.
         */
        @Override
        public void onCancel() {
            super.onCancel();
            callback = null;
        }
    }
}
