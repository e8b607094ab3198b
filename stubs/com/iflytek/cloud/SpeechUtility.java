/*
 * Stands in for com.iflytek.cloud.SpeechUtility of the iFlyTek speech SDK (not served by Maven
 * Central): backed by the device's own text-to-speech service (android.speech.tts). It lists the
 * languages that service can speak, tells whether a service is installed and opens its settings.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class SpeechUtility {
    private static SpeechUtility utility;

    private final Context context;
    private final TextToSpeech tts;
    private volatile boolean ready;

    private SpeechUtility(Context context) {
        this.context = context;
        this.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
            }
        });
    }

    /**
     * params ("appid=...", optionally ",engine_mode=msc") select the vendor's account and mode;
     * the device's service needs neither.
     */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context.getApplicationContext());
        return utility;
    }

    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    public void destroy() {
        tts.shutdown();
        synchronized (SpeechUtility.class) {
            if (utility == this) {
                utility = null;
            }
        }
    }

    /**
     * For SpeechConstant.TTS: the languages the service can speak, as
     * {"ret":"0","result":{"tts":[{"nickname","name","sex","language","accent"}]}}; name is the
     * language tag that SpeechSynthesizer takes as VOICE_NAME. "" while the service is not ready or
     * has none, and for any other key.
     */
    public String getParameter(String key) {
        if (!SpeechConstant.TTS.equals(key) || !ready) {
            return "";
        }
        Set<Locale> locales;
        try {
            locales = tts.getAvailableLanguages();
        } catch (RuntimeException e) {
            locales = null;
        }
        if (locales == null || locales.isEmpty()) {
            return "";
        }
        TreeMap<String, JSONObject> speakers = new TreeMap<String, JSONObject>();
        try {
            for (Locale locale : locales) {
                String language = locale.getLanguage();
                String accent = "";
                if ("cmn".equals(language) || "zh".equals(language)) {
                    language = "zh";
                    accent = "mandarin";
                } else if ("yue".equals(language)) {
                    accent = "cantonese";
                }
                Locale spoken = new Locale(language, locale.getCountry());
                String name = spoken.toLanguageTag();
                String nickname = spoken.getDisplayCountry(Locale.CHINESE);
                JSONObject speaker = new JSONObject();
                speaker.put("nickname", nickname.length() > 0 ? nickname : spoken.getDisplayLanguage(Locale.CHINESE));
                speaker.put("name", name);
                speaker.put("sex", "");
                speaker.put("language", spoken.toString().toLowerCase(Locale.US));
                speaker.put("accent", accent);
                speakers.put(name, speaker);
            }
            JSONObject result = new JSONObject();
            result.put("tts", new JSONArray(speakers.values()));
            JSONObject answer = new JSONObject();
            answer.put("ret", "0");
            answer.put("result", result);
            return answer.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean checkServiceInstalled() {
        return !tts.getEngines().isEmpty();
    }

    /**
     * Where a speech service can be had when the device has none.
     */
    public String getComponentUrl() {
        return "https://play.google.com/store/apps/details?id=com.google.android.tts";
    }

    /**
     * Opens the system's text-to-speech settings, where voices are chosen and installed.
     */
    public void openEngineSettings(String type) {
        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
