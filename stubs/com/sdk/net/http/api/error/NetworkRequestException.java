/*
 * Stand-in for NetworkRequestException of an HTTP API library (com.sdk.net.http.api.error, not served here), the error
 * for a request that fails on the network. Only named in the throws clauses of com.cloud.reader.zone.session.LoginRequest,
 * whose callers catch Exception; the request code there reports failures through its return value.
 */
package com.sdk.net.http.api.error;

public class NetworkRequestException extends Exception {
    private static final long serialVersionUID = 1L;
}
