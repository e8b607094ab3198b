/*
 * Stands in for com.iflytek.cloud.SpeechError of the iFlyTek speech SDK (not served by Maven
 * Central): an error code with its description, handed to SynthesizerListener.onCompleted.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
