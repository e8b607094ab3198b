/*
 * Immutable, serializable error code and message describing one failed login.
 */
package com.obnoren.protocol.binary;

import java.io.Serializable;

/**
 * 登录失败的信息：错误码（LoginData.errorCode，或头部的 resultState）与提示文字。
 * 错误码 1 表示服务器要求提示登录错误。
 */
public class LoginMsg implements Serializable {
    /**
     * A fixed serial version keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String errorMessage;

    public LoginMsg(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
