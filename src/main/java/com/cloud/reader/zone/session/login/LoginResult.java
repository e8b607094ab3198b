/*
 * Mutable holder for a login outcome. It carries the numeric code (callers label 1 success, 2
 * unknown failure, 3 cancel), an optional message and the server's LoginMsg.
 */
package com.cloud.reader.zone.session.login;

import com.obnoren.protocol.binary.LoginMsg;

public class LoginResult {
	private int code;
	private String message;
    private LoginMsg loginMsg;

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

    public LoginMsg getLoginMsg() {
        return loginMsg;
    }

    public void setLoginMsg(LoginMsg loginMsg) {
        this.loginMsg = loginMsg;
    }
}
