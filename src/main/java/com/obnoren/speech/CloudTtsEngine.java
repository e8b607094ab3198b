/*
 * Cloud-mode engine that stores its settings in the IFlyTekCloud file and keeps one list of cloud
 * voices. The list is filled once, in the constructor. refreshVoices and openSettings do nothing.
 */
package com.obnoren.speech;

import android.content.Context;

import com.obnoren.player.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudTtsEngine extends IFlyTekTtsPlayer {
    private final List<Voice> voices = new ArrayList<Voice>();
    private final AtomicBoolean voicesLoaded = new AtomicBoolean(false);


    public CloudTtsEngine(Context context, String appId, String logPath) {
        super(context, appId, "cloud", logPath);
        loadVoices(false);
    }

    private void loadVoices(boolean force) {
        // The flag only goes from false to true and is never reset, so the list is loaded once
        // whatever force says.
        if (voicesLoaded.compareAndSet(false, true)) {
            voices.clear();
            voices.addAll(loadCloudVoices());
        }
    }

    @Override
    protected String getPrefsName() {
        return "IFlyTekCloud";
    }

    @Override
    protected Voice getDefaultVoice() {
        return defaultCloudVoice;
    }

    @Override
    public List<Voice> getVoices() {
        // The live list is returned, not a copy.
        return voices;
    }

    @Override
    public void openSettings() {
    }

    @Override
    public void refreshVoices() {

    }


}
