/*
 * Stand-in for UiError of the QQ connect SDK (com.tencent.tauth, not served here): the error that
 * the stand-in com.tencent.connect.UserInfo reports to an IUiListener.
 */
package com.tencent.tauth;

public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
