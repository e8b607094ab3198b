/*
 * Stands in for com.iflytek.cloud.InitListener of the iFlyTek speech SDK (not served by Maven
 * Central): told once whether a SpeechSynthesizer could be set up (ErrorCode.SUCCESS) or not.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
