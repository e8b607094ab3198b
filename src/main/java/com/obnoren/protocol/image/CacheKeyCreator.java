package com.obnoren.protocol.image;

import okhttp3.Request;

/**
 * Per-request hook handed to the HttpProtocol request methods (callers keep it as their
 * cacheKeyCreator, callFactory or requestTag). It sees the url and the request being built before
 * the request is sent, and may change it, for example to give each account its own cache entries.
 */
public interface CacheKeyCreator {

    /**
     * Leaves every request as it was built.
     */
    CacheKeyCreator DEFAULT = new CacheKeyCreator() {
        @Override
        public void apply(String url, Request.Builder builder) {
        }
    };

    /**
     * Called once per request, after the url and the cache control are set and before the tag.
     */
    void apply(String url, Request.Builder builder);
}
