/*
 * Checked exception carrying an integer error code and a description. The one-argument constructor
 * uses code 0. The description is never passed to Exception, so getMessage returns null.
 */
package com.obnoren.player;

public class TtsException extends Exception {
    private int errorCode;
    private String errorDesc;

    public TtsException(String desc) {
        this(0, desc);
    }

    public TtsException(int errorCode, String desc) {
        this.errorCode = errorCode;
        this.errorDesc = desc;
    }


    public int getErrorCode() {
        return errorCode;
    }


    public String getErrorDesc() {
        return errorDesc;
    }
}
