/*
 * Retry rule for local speech errors, limited by a maximum attempt count.
 */
package com.obnoren.speech;

import com.iflytek.cloud.SpeechError;

import com.obnoren.player.RetryCountChecker;

class LocalRetryChecker implements RetryCountChecker<SpeechError> {
    private final int maxRetries;

    public LocalRetryChecker(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public boolean shouldRetry(SpeechError error, int runTimes) {
        boolean result = true;
        boolean neetReboot = false;
        if (error != null) {
            int code = error.getErrorCode();
            switch (code) {
                case 20002:
                case 20003:
                    neetReboot = true;
                    break;

            }
        }
        // True only for codes 20002 or 20003 with runTimes below maxRetries. Code 20001, which
        // LocalFatalErrorChecker treats as fatal, is never retried.
        return (neetReboot && runTimes < maxRetries) ? result : !result;
    }
}
