/*
 * Local-mode engine that stores its settings in the IFlyTekLocal file and keeps a list of local
 * voices. The list is loaded in the constructor. After openSettings it is reloaded on the next
 * refreshVoices. Each reload tells observers through fireEvent.
 */
package com.obnoren.speech;

import android.content.Context;

import com.iflytek.cloud.SpeechUtility;

import com.obnoren.player.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalTtsEngine extends IFlyTekTtsPlayer {

    private final List<Voice> voices = new ArrayList<Voice>();
    private final AtomicBoolean voicesLoaded = new AtomicBoolean(false);


    public LocalTtsEngine(Context context, String appId, String logPath) {
        super(context, appId, "local", logPath);
        loadVoices(true);
    }

    private void loadVoices(boolean force) {
        // The flag means a reload is pending: force always reloads, otherwise the swap from true
        // to false lets only the first refresh after openSettings reload.
        if (force || voicesLoaded.compareAndSet(true, false)) {
            voices.clear();
            voices.addAll(loadLocalVoices());
            fireEvent();
        }
    }

    @Override
    protected String getPrefsName() {
        return "IFlyTekLocal";
    }

    @Override
    protected Voice getDefaultVoice() {
        return defaultLocalVoice;
    }

    @Override
    public List<Voice> getVoices() {
        // The live list is returned, so callers see it change on reload.
        return voices;
    }

    @Override
    public void openSettings() {
        // voices are reloaded on the next refresh after the settings were opened
        voicesLoaded.compareAndSet(false, true);
        SpeechUtility.getUtility().openEngineSettings("tts");
    }

    @Override
    public void refreshVoices() {
        loadVoices(false);
    }

}
