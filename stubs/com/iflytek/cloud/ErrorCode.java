/*
 * Stands in for com.iflytek.cloud.ErrorCode of the iFlyTek speech SDK (not served by Maven
 * Central): the result code of a call that went well.
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
