/*
 * Stand-in for DataParseException of an HTTP API library (com.sdk.net.http.api.error, not served here), the error
 * for a reply that cannot be parsed. Only named in the throws clauses of com.cloud.reader.zone.session.LoginRequest,
 * whose callers catch Exception; the request code there reports failures through its return value.
 */
package com.sdk.net.http.api.error;

public class DataParseException extends Exception {
    private static final long serialVersionUID = 1L;
}
