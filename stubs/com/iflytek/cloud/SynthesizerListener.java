/*
 * Stands in for com.iflytek.cloud.SynthesizerListener of the iFlyTek speech SDK (not served by
 * Maven Central): what SpeechSynthesizer reports while it speaks, on the main thread.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakResumed();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    /**
     * percent of the text spoken so far; beginPos and endPos are the part being spoken.
     */
    void onSpeakProgress(int percent, int beginPos, int endPos);

    /**
     * error is null when the whole text was spoken.
     */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
