/*
 * Sends multipart form uploads through SignedRequester and reports the decoded result. A result
 * whose resultState is RESULT_SUCCSSED is dispatched as a success with expired false; a null
 * result or any other state becomes an error. DispatchCallback posts both outcomes onto the given
 * executor and drops them when the callback is null.
 */
package com.obnoren.protocol.image;

import android.support.annotation.NonNull;

import com.obnoren.protocol.binary.BaseNdData;

import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

class MultipartRequester {
    private final SignedRequester requester;
    /**
     * Handed to SignedRequester; the per-call executor argument is the one DispatchCallback uses
     * for delivery.
     */
    private final MainThreadExecutor executor;

    public MultipartRequester(@NonNull SignedRequester requester, @NonNull MainThreadExecutor executor) {
        this.requester = requester;
        this.executor = executor;
    }

    public <T extends BaseNdData> void request(final String url, List<MultipartBody.Part> parts, Object tag, MainThreadExecutor executor, final Converter<T, byte[]> converter, final ResponseCallback<T> callback) {
        // MultipartBody.FORM sets the form-data type, replacing the multipart builder's default
        // type in SignedRequester.
        this.requester.request(url, MultipartBody.FORM, parts, tag, this.executor, converter, new MultipartRequester.DispatchCallback<T>(executor, callback) {
            @Override
            public void onSuccess(String url, Object tag, Date lastModified, T result, boolean expired) {
                if (result != null) {
                    if (result.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                        dispatchSuccess(url, tag, lastModified, result, false);
                    }
                    else
                        onError(url, tag, new Exception("ND Response code: " + result.resultState + "."));
                }
                else
                    onError(url, tag, new Exception("ND Response is null!"));
            }

            @Override
            public void onError(String url, Object tag, Exception error)
            {
                dispatchError(url, tag, error);
            }
        });
    }

    /**
     * Uses the same dispatch logic as CacheAwareCallback in CachingRequester, without the expiry
     * and retry helpers.
     */
    private abstract static class DispatchCallback<S extends BaseNdData> implements ResponseCallback<S> {
        private final MainThreadExecutor executor;
        private final ResponseCallback<S> callback;

        public DispatchCallback(@NonNull MainThreadExecutor executor, ResponseCallback<S> callback) {
            this.executor = executor;
            this.callback = callback;
        }

        protected final void post(Runnable found) {
            this.executor.execute(found);
        }

        public void dispatchSuccess(final String url, final Object tag, final Date lastModified, final S result, final boolean expired) {
            post(new Runnable() {
                @Override
                public void run() {
                    ResponseCallback callback = DispatchCallback.this.callback;
                    if (callback != null)
                        callback.onSuccess(url, tag, lastModified, result, expired);
                }
            });
        }

        public void dispatchError(final String url, final Object tag, final Exception error) {
            post(new Runnable() {
                @Override
                public void run() {
                    ResponseCallback callback = DispatchCallback.this.callback;
                    if (callback != null)
                        callback.onError(url, tag, error);
                }
            });
        }
    }
}
