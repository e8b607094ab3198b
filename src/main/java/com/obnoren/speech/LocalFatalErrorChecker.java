/*
 * Marks local speech errors as fatal by error code.
 */
package com.obnoren.speech;

import com.iflytek.cloud.SpeechError;

import com.obnoren.player.FatalErrorChecker;

class LocalFatalErrorChecker implements FatalErrorChecker<SpeechError> {

    @Override
    public boolean isFatal(SpeechError error) {
        boolean result = false;
        if (error != null) {
            int code = error.getErrorCode();
            // Codes 20001, 20002 and 20003 are fatal; a null error is not.
            result = code == 20002
                    || code == 20003
                    || code == 20001;
        }
        return result;
    }
}
