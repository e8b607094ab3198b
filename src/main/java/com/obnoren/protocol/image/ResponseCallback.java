/*
 * Receives either a result with its date and expiry flag, or an error, for each request.
 */
package com.obnoren.protocol.image;

import java.util.Date;

public abstract interface ResponseCallback<T> {
    public abstract void onSuccess(String url, Object tag, Date date, T result, boolean expired);

    public abstract void onError(String url, Object tag, Exception error);
}
