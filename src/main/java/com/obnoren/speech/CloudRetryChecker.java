/*
 * Retry rule for cloud speech errors, limited by a maximum attempt count.
 */
package com.obnoren.speech;

import com.iflytek.cloud.SpeechError;

import com.obnoren.player.RetryCountChecker;

class CloudRetryChecker implements RetryCountChecker<SpeechError> {
    private final int maxRetries;

    public CloudRetryChecker(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean shouldRetry(SpeechError error, int runTimes) {
        boolean result = true;
        boolean neetReboot = false;
        if (error != null) {
            int code = error.getErrorCode();
            switch (code) {
                case 21003:
                case 21004:
                case 21005:
                    neetReboot = true;
                    break;
            }
        }
        // True only for codes 21003, 21004 or 21005 with runTimes below maxRetries. With
        // maxRetries 3, runTimes 2 gives true and 3 gives false. A null error or any other code
        // gives false.
        return (neetReboot && runTimes < maxRetries) ? result : !result;
    }
}
