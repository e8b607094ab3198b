/*
 * Serves as the singleton front for Picasso image loading. init runs once and builds an OkHttp
 * client, a memory LruCache and a Picasso instance with any custom request handlers. initCache
 * swaps in a disk-cached client and a new Picasso that keeps the same memory cache and handlers.
 * Tag pause, resume and cancel calls and the load methods forward to the current imageLoader.
 * loadDrawable returns a drawable at once, and that drawable receives the bitmap when the load
 * finishes.
 */
package com.obnoren.protocol.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.obnoren.protocol.transform.CropCircleTransformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

public class ImageProtocol {

    public static final Transformation IDENTITY_TRANSFORM = new CropCircleTransformation();

    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private Context appContext;
    private OkHttpClient httpClient;
    private com.squareup.picasso.Cache memoryCache;
    /**
     * The list is filled once by init and reused by initCache, so both Picasso instances get the
     * same handlers.
     */
    private final List<RequestHandler> requestHandlers = new ArrayList<>();
    private Picasso imageLoader;

    private ImageProtocol() {
    }

    public void init(Context context, List<RequestHandler> customHandlers) {
        if (initialized.compareAndSet(false, true)) {
            appContext = context.getApplicationContext() != null ?
                    context.getApplicationContext() : context;
            httpClient = HttpClientFactory.createClient(appContext);
            // A sized cache from getMemoryCacheSize is used only when isLowMemoryDevice() is true.
            // Otherwise Picasso's default-sized LruCache is used.
            memoryCache = DeviceMemory.isLowMemoryDevice() ? new LruCache(
                    DeviceMemory.getMemoryCacheSize(appContext)) : new LruCache(appContext);
            // A null list of handlers is treated as empty.
            requestHandlers.addAll(customHandlers == null ?
                    Collections.<RequestHandler>emptyList() : customHandlers);
            imageLoader = ImageLoaderFactory.create(appContext, httpClient,
                    memoryCache, requestHandlers);
        }
    }

    private void checkInitialized() {
        if (!initialized.get()) {
            throw new RuntimeException("ImageProtocol has not been initialized!");
        }
    }

    public void initCache(File cacheDir) {
        checkInitialized();

        if (!cacheDir.exists()) cacheDir.mkdirs();
        // The disk cache size comes from the volume holding cacheDir, clamped to 5–100 MiB. The
        // tag and cancel methods reach only the Picasso created here, not requests already started
        // on the earlier instance.
        httpClient = HttpClientFactory.createCachedClient(appContext, cacheDir, DeviceMemory.getDiskCacheSize(cacheDir));
        imageLoader = ImageLoaderFactory.create(appContext, httpClient,
                memoryCache, requestHandlers);
    }

    public void resumeRequests(Object tag) {
        checkInitialized();

        // A null tag is ignored rather than passed to Picasso, here and in pauseRequests and
        // cancelRequests.
        if (tag != null) {
            imageLoader.resumeTag(tag);
        }
    }

    public void pauseRequests(Object tag) {
        checkInitialized();

        if (tag != null) {
            imageLoader.pauseTag(tag);
        }
    }

    public void cancelRequests(Object tag) {
        checkInitialized();

        if (tag != null) {
            imageLoader.cancelTag(tag);
        }
    }

    public void cancelRequest(@NonNull ImageView imageView) {
        checkInitialized();

        imageLoader.cancelRequest(imageView);
    }

    public boolean isReachable(String url) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        builder.cacheControl(okhttp3.CacheControl.FORCE_CACHE);

        // FORCE_CACHE answers 504 when the url has no usable cache entry.
        try {
            // The call runs synchronously on the caller's thread and reads only the cache. The
            // result therefore says whether url is cached, not whether its server answers. Before
            // initCache the client has no cache, so every url gives 504 and false.
            okhttp3.Response response = httpClient.newCall(builder.build()).execute();
            response.close();
            return response.code() != 504;
        } catch (IOException e) {
            return false;
        }
    }

    public RequestCreator loadResource(int res) {
        return imageLoader.load(res);
    }

    public RequestCreator loadUrl(String url) {
        // An empty url is passed as a null String, so Picasso builds a request that shows only the
        // placeholder.
        RequestCreator creator = TextUtils.isEmpty(url) ? imageLoader.load((String) null) : imageLoader.load(url);
        return creator;
    }

    public RequestCreator loadFile(File file) {
        return imageLoader.load(file);
    }

    public Bitmap loadBitmap(String url) {
        checkInitialized();

        Bitmap bitmap = null;
        try {
            // get() blocks until the bitmap is ready, and Picasso rejects it on the main thread.
            // An IOException yields null.
            bitmap = imageLoader.load(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public Drawable loadDrawable(String url, int width, int height,
                                 Object tag, ImageLoadCallback callback) {
        checkInitialized();

        PlaceholderDrawable view = null;

        // An empty url returns null and starts no load.
        if (!TextUtils.isEmpty(url)) {
            view = new PlaceholderDrawable();
            view.setBounds(0, 0, width, height);

            RequestCreator creator = imageLoader.load(url);
            if (tag != null) creator.tag(tag);

            BitmapLoadTarget target = new BitmapLoadTarget(appContext, view, callback);
            view.target = target;
            creator.into(target);
        }

        return view;
    }

    private static class InstanceHolder {
        private static ImageProtocol instance = new ImageProtocol();
    }

    public static ImageProtocol getInstance() {
        return InstanceHolder.instance;
    }

    private static class PlaceholderDrawable extends LayerDrawable {
        private Drawable content;
        // Keeps the load target reachable for as long as this drawable is held.
        private Target target;

        public PlaceholderDrawable() {
            super(new Drawable[]{new ColorDrawable(Color.TRANSPARENT),
                    new ColorDrawable(Color.TRANSPARENT)});
        }

        /**
         * Both the content and this drawable take the bitmap's intrinsic size, so the width and
         * height set in loadDrawable hold only until the image arrives. The caller must invalidate
         * afterwards.
         */
        public void setContent(final Drawable drawable) {
            this.content = drawable;

            content.setBounds(0, 0, content.getIntrinsicWidth(),
                    content.getIntrinsicHeight());
            setDrawableByLayerId(getId(1), content);
            setBounds(0, 0, content.getIntrinsicWidth(),
                    content.getIntrinsicHeight());
        }
    }

    private static class BitmapLoadTarget implements Target {
        private Context context;
        private PlaceholderDrawable placeholder;
        private ImageLoadCallback callback;

        public BitmapLoadTarget(Context context, PlaceholderDrawable view, ImageLoadCallback callback) {
            this.context = context;
            this.placeholder = view;
            this.callback = callback;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (placeholder != null) {
                placeholder.setContent(new BitmapDrawable(context.getResources(), bitmap));
                placeholder.invalidateSelf();
            }

            if (callback != null) callback.onComplete();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Called on success only, after the drawable returned by loadDrawable holds the image.
     */
    public interface ImageLoadCallback {
        void onComplete();
    }
}
