/*
 * Fetches protocol data from the HTTP cache first and delivers it to a ResponseCallback through a
 * MainThreadExecutor. request delivers the cached result when its resultState is RESULT_SUCCSSED
 * and an error otherwise. requestWithCachePolicy instead falls back to a network fetch when the
 * cached copy is expired, when refresh is forced, or when the cache read fails, and it can hand
 * back the stale copy if the network also fails. CacheAwareCallback holds the target callback and
 * executor and supplies the expiry test and dispatch helpers that both paths share.
 */
package com.obnoren.protocol.image;

import android.support.annotation.NonNull;

import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.SuperByteNdData;

import java.util.Date;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

class CachingRequester {
    private final HttpRequester requester;
    /**
     * Handed to requester.post; the per-call executor argument goes to CacheAwareCallback, which
     * uses it for dispatch and for the network retry.
     */
    private final MainThreadExecutor executor;

    public CachingRequester(@NonNull HttpRequester requester, @NonNull MainThreadExecutor executor) {
        this.requester = requester;
        this.executor = executor;
    }

    public <T extends BaseNdData> void request(@NonNull final String url, final CacheKeyCreator call, final Object tag, @NonNull MainThreadExecutor executor, @NonNull final Converter<T, byte[]> converter, final ResponseCallback<T> callback) {
        // The expired flag from the requester is ignored; expiry is recomputed from lastModified
        // and the result itself before dispatch.
        this.requester.post(url, call, tag, this.executor, converter, new CacheAwareCallback<T>(executor, callback) {
            @Override
            public void onSuccess(String url, Object tag, Date lastModified, T result, boolean expired) {
                if (result != null) {
                    if (result.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                        dispatchSuccess(url, tag, lastModified, result, isExpired(lastModified, result));
                    } else {
                        onError(url, tag, new Exception("ND Response code: " + result.resultState + "."));
                    }
                } else {
                    onError(url, tag, new Exception("ND Response is null!"));
                }
            }

            @Override
            public void onError(String url, Object tag, Exception error) {
                dispatchError(url, tag, error);
            }
        });
    }

    public <T extends BaseNdData> void requestWithCachePolicy(@NonNull final String url, final CacheKeyCreator call, final Object tag, @NonNull MainThreadExecutor executor, @NonNull final Converter<T, byte[]> converter, final ResponseCallback<T> callback, final boolean forceRefresh, final boolean fuzzy) {
        this.requester.post(url, call, tag, this.executor, converter, new CacheAwareCallback<T>(executor, callback) {
            @Override
            public void onSuccess(String url, Object tag, Date lastModified, T result, boolean expired) {
                if (result != null) {
                    if (result.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                        // Example: with forceRefresh false, a SuperByteNdData stamped 20 s ago
                        // with nextUpdateTimeSpan 30 is still fresh and gets dispatched, while at
                        // 40 s it triggers a network get. With fuzzy set, the stale copy is kept
                        // as the fallback.
                        if (isExpired(lastModified, result) || forceRefresh) {
                            retryRequest(CachingRequester.this.requester, url, call, tag, converter, fuzzy ? lastModified : null, fuzzy ? result : null);
                        } else {
                            dispatchSuccess(url, tag, lastModified, result, isExpired(lastModified, result));
                        }
                    } else {
                        onError(url, tag, new Exception("ND Response code: " + result.resultState + "."));
                    }
                } else {
                    onError(url, tag, new Exception("ND Response is null!"));
                }
            }

            @Override
            public void onError(String url, Object tag, Exception error) {
                // A failed cache read is retried over the network with no fallback, so a network
                // failure reaches the caller as an error.
                retryRequest(CachingRequester.this.requester, url, call, tag, converter, null, null);
            }
        });
    }

    private abstract static class CacheAwareCallback<T extends BaseNdData>
            implements ResponseCallback<T> {
        private final MainThreadExecutor executor;
        private final ResponseCallback<T> callback;

        public CacheAwareCallback(@NonNull MainThreadExecutor executor, ResponseCallback<T> callback) {
            this.executor = executor;
            this.callback = callback;
        }

        /**
         * A result is expired once lastModified plus the span is earlier than now. A
         * nextUpdateTimeSpan of zero or less gives a span of 0, so any result stamped in the past
         * counts as expired.
         */
        protected final boolean isExpired(@NonNull Date lastModified, @NonNull T result) {
            long now = System.currentTimeMillis();
            long span;

            if ((result instanceof SuperByteNdData)) {
                SuperByteNdData vari = (SuperByteNdData)result;
                span = vari.nextUpdateTimeSpan > 0 ? vari.nextUpdateTimeSpan * 1000 : 0L;
            } else {
                // other data stays valid for ten minutes
                span = 600000L;
            }
            return lastModified.getTime() + span < now;
        }

        protected final void post(Runnable found) {
            this.executor.execute(found);
        }

        // On failure a given cached result is delivered instead of the error.
        public void retryRequest(@NonNull HttpRequester huey, String url, CacheKeyCreator call, Object tag, Converter<T, byte[]> converter, final Date cached, final T cachedResult) {
            // huey.get forces the network. Its outcomes go straight to the callback from inside
            // the requester's callback, without the resultState check and without post.
            huey.get(url, call, tag, this.executor, converter, new ResponseCallback<T>() {
                @Override
                public void onSuccess(String url, Object tag, Date lastModified, T result, boolean expired) {
                    ResponseCallback callback = CacheAwareCallback.this.callback;
                    if (callback != null)
                        callback.onSuccess(url, tag, lastModified, result, expired);
                }

                @Override
                public void onError(String url, Object tag, Exception error) {
                    ResponseCallback callback = CacheAwareCallback.this.callback;
                    if (callback != null) {
                        // The stale copy is reported with its original date and expired set to
                        // false.
                        if (cachedResult != null)
                            callback.onSuccess(url, tag, cached, cachedResult, false);
                        else
                            callback.onError(url, tag, error);
                    }
                }
            });
        }

        /**
         * Runs the target callback on the executor; with a null callback both dispatch methods do
         * nothing.
         */
        public void dispatchSuccess(final String url, final Object tag, final Date lastModified, final T result, final boolean expired) {
            post(new Runnable() {
                @Override
                public void run() {
                    ResponseCallback callback = CacheAwareCallback.this.callback;
                    if (callback != null)
                        callback.onSuccess(url, tag, lastModified, result, expired);
                }
            });
        }

        public void dispatchError(final String url, final Object tag, final Exception error) {
            post(new Runnable() {
                @Override
                public void run() {
                    ResponseCallback callback = CacheAwareCallback.this.callback;
                    if (callback != null)
                        callback.onError(url, tag, error);
                }
            });
        }
    }
}
