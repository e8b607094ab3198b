/*
 * Receives results through onResult, and failures through onProgress as error codes.
 */
package com.cloud.reader.common.net;

public interface ResultCallback<T> {
    void onProgress(int requestId, int progress, NdDataHandler.RequestParams params);

    void onResult(int requestId, T data, NdDataHandler.RequestParams params);
}
