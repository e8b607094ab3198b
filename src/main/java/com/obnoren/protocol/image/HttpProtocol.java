/*
 * Serves as the process-wide entry point for asynchronous HTTP calls. init must run once before
 * any request method, and each request method throws a RuntimeException until it has. init builds
 * one OkHttpClient and layers the requesters on it: a CachingRequester over an HttpRequester and a
 * MultipartRequester over a SignedRequester, with the two wrappers doing their work on a dedicated
 * HandlerThread. Results reach callbacks through mainExecutor, which posts to the main looper. A
 * null or empty url makes a request method return without calling the callback.
 */
package com.obnoren.protocol.image;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obnoren.protocol.binary.BaseNdData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class HttpProtocol {
    /**
     * Set by the first init call, so later init calls keep the first context and client.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private Context appContext;
    private OkHttpClient httpClient;
    private HttpRequester stringRequester;
    private SignedRequester formRequester;
    private CachingRequester byteRequester;
    private MultipartRequester multipartRequester;
    /**
     * Every request issued here carries this one tag, except getString, which takes the caller's
     * tag.
     */
    private final Object requestTag = new Object();
    private final MainThreadExecutor workerExecutor;
    private final MainThreadExecutor mainExecutor;

    /**
     * The constructor runs only through InstanceHolder, so the worker thread starts the first time
     * getInstance is called.
     */
    private HttpProtocol() {
        HandlerThread thread = new HandlerThread("Http Protocol");
        thread.start();
        workerExecutor = new MainThreadExecutor(thread.getLooper());
        mainExecutor = new MainThreadExecutor();
    }

    public void init(Context context) {
        if (initialized.compareAndSet(false, true)) {
            // The application context is kept when the context can supply one, so no shorter-lived
            // context is held by the singleton.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            httpClient = HttpClientFactory.createClient(appContext);
            stringRequester = new HttpRequester(httpClient);
            formRequester = new SignedRequester(httpClient);
            // The wrappers need their inner requesters, so the two plain requesters must be
            // created before them.
            byteRequester = new CachingRequester(stringRequester, workerExecutor);
            multipartRequester = new MultipartRequester(formRequester, workerExecutor);
        }
    }

    private void checkInitialized() {
        if (!initialized.get()) {
            throw new RuntimeException("HttpProtocol has not been initialized!");
        }
    }

    public void initCache(File cacheDir) {
        checkInitialized();

        if (!cacheDir.exists()) cacheDir.mkdirs();
        // The requesters are rebuilt in the same order as in init so that all four use the new
        // cached client. Any references to the old requesters still use the old client without a
        // cache.
        httpClient = HttpClientFactory.createCachedClient(appContext, cacheDir,
                10 * 1024 * 1024);//10M
        stringRequester = new HttpRequester(httpClient);
        formRequester = new SignedRequester(httpClient);
        byteRequester = new CachingRequester(stringRequester, workerExecutor);
        multipartRequester = new MultipartRequester(formRequester, workerExecutor);
    }

    public void release() {
    }

    public <T extends BaseNdData> void getBytes(String url, CacheKeyCreator cacheWhenResourceExists,
                                                Converter<T, byte[]> parser,
                                                ResponseCallback<T> callback) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            byteRequester.request(url, cacheWhenResourceExists, requestTag, mainExecutor,
                    parser, callback);
        }
    }

    public <T extends BaseNdData> void getBytesUncached(String url, CacheKeyCreator cacheWhenResourceExists,
                                                        Converter<T, byte[]> parser,
                                                        ResponseCallback<T> callback) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            // The two false flags turn off both reading and writing the memory cache. This is the
            // same as calling getBytesWithOptions with false, false.
            byteRequester.requestWithCachePolicy(url, cacheWhenResourceExists, requestTag, mainExecutor,
                    parser, callback, false, false);
        }
    }

    public <T extends BaseNdData> void
    getBytesWithOptions(String url, CacheKeyCreator cacheWhenResourceExists, Converter<T, byte[]> parser,
                        ResponseCallback<T> callback, boolean readMemoryCache, boolean writeMemoryCache) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            byteRequester.requestWithCachePolicy(url, cacheWhenResourceExists, requestTag, mainExecutor,
                    parser, callback, readMemoryCache, writeMemoryCache);
        }
    }

    /**
     * Always asks the network, and hands every parsed reply to the callback whatever its
     * resultState, so the caller can show the server's own message.
     */
    public <T> void requestAsync(String url, CacheKeyCreator call, Converter<T, byte[]> parser,
                                 ResponseCallback<T> callback) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            // This call goes straight to stringRequester and skips the CachingRequester layer used
            // by the getBytes methods.
            stringRequester.get(url, call, requestTag, mainExecutor, parser, callback);
        }
    }

    public <T extends BaseNdData> void postMultipart(String url, Map<String, String> parameters,
                                                     Converter<T, byte[]> parser,
                                                     ResponseCallback<T> callback) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
            // Each map entry becomes one form-data part. A null or empty map sends a request with
            // no parts.
            if (parameters != null && !parameters.isEmpty()) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    parts.add(MultipartBody.Part.createFormData(entry.getKey(), entry.getValue()));
                }
            }

            multipartRequester.request(url, parts, requestTag, mainExecutor,
                    parser, callback);
        }
    }

    public <T extends BaseNdData> void uploadFiles(String url, Map<String, String> parameters,
                                    Map<String, List<File>> files, MediaType mediaType, Converter<T, byte[]> parser,
                                                   ResponseCallback<T> callback) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
            if (parameters != null && !parameters.isEmpty()) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    parts.add(MultipartBody.Part.createFormData(entry.getKey(), entry.getValue()));
                }
            }
            if (files != null && !files.isEmpty()) {
                for (Map.Entry<String, List<File>> entry : files.entrySet()) {
                    String key = entry.getKey();
                    List<File> flist = entry.getValue();
                    if (flist == null || flist.isEmpty()) continue;
                    for (File file : flist) {
                        String name = file.getName();
                        // The extension lookup below can override the given or default type. For
                        // example, "photo.JPG" becomes image/jpeg. A name without a dot, or one
                        // ending in ".", keeps the default.
                        MediaType type = mediaType != null ? mediaType : MediaType.parse("application/octet-stream");
                        int index = name.lastIndexOf(".");
                        if (index > -1) {
                            String extension = name.substring(index + 1);
                            if (!TextUtils.isEmpty(extension)) {
                                // The extension is lowered so that upper-case names such as
                                // PHOTO.PNG still find their MIME type.
                                extension = extension.toLowerCase(Locale.getDefault());

                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                String type1 = mime.getMimeTypeFromExtension(extension);
                                if (!TextUtils.isEmpty(type1)) {
                                    type = MediaType.parse(type1);
                                }
                            }
                        }

                        // PNG and JPEG files are downscaled and re-encoded by CompressedImageBody
                        // before upload, while other files are sent as raw bytes. Both kinds of
                        // part carry no filename in their header.
                        if (CompressedImageBody.isImageType(type)) {
                            parts.add(MultipartBody.Part.createFormData(key, null,
                                    CompressedImageBody.create(type, file)));
                        } else {
                            parts.add(MultipartBody.Part.createFormData(key, null, RequestBody.create(type, file)));
                        }
                    }
                }
            }

            multipartRequester.request(url, parts, requestTag, mainExecutor,
                    parser, callback);
        }
    }

    public <T> void getString(String url, CacheKeyCreator cacheWhenResourceExists, Object tag,
                              okhttp3.CacheControl cacheControl, Converter<T, String> parser,
                              ResponseCallback<T> callback) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            // This method uses stringRequester.postString with the caller's tag and CacheControl
            // rather than requestTag.
            stringRequester.postString(url, cacheWhenResourceExists, tag, cacheControl,
                    mainExecutor, parser, callback);
        }
    }

    public <T> void postForm(String url, Map<String, String> parameters,
                             Converter<T, String> parser, ResponseCallback<T> callback) {
        checkInitialized();

        if (!TextUtils.isEmpty(url)) {
            List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
            if (parameters != null && !parameters.isEmpty()) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    parts.add(MultipartBody.Part.createFormData(entry.getKey(), entry.getValue()));
                }
            }

            // The parts are sent as multipart/form-data through formRequester, and the response is
            // parsed from a String rather than bytes.
            formRequester.requestString(url, MultipartBody.FORM, parts, requestTag, mainExecutor,
                    parser, callback);
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM creates the instance
     * lazily and exactly once.
     */
    private static final class InstanceHolder {
        private static final HttpProtocol instance = new HttpProtocol();
    }

    public static HttpProtocol getInstance() {
        return InstanceHolder.instance;
    }
}
