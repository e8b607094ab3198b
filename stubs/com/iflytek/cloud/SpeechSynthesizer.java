/*
 * Stands in for com.iflytek.cloud.SpeechSynthesizer of the iFlyTek speech SDK (not served by Maven
 * Central): speaks through the device's own text-to-speech service (android.speech.tts) and reports
 * to the SDK's listeners on the main thread. Pause keeps the place and resume speaks on from it.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SpeechSynthesizer {
    // codes the players' error checks know: the engine could not start, a network failure
    // (retried, then given up), and a synthesis failure
    private static final int ERROR_ENGINE_INIT = 21001;
    private static final int ERROR_NETWORK_TIMEOUT = 20002;
    private static final int ERROR_NETWORK = 20003;
    private static final int ERROR_SYNTHESIS = 21003;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private final TextToSpeech tts;
    private boolean ready;
    private SynthesizerListener listener;
    private String text;
    private Bundle speakParams;
    // a new session makes the callbacks of earlier utterances void
    private int session;
    private boolean speaking;
    private boolean begun;
    private boolean paused;
    // where the part being spoken starts in text; resume speaks on from here
    private int position;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                // posted, so the caller holds the synthesizer before it hears of it
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ready = status == TextToSpeech.SUCCESS;
                        initListener.onInit(ready ? ErrorCode.SUCCESS : ERROR_ENGINE_INIT);
                    }
                });
            }
        });
        tts.setOnUtteranceProgressListener(new Progress());
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    /**
     * SpeechConstant.PARAMS with null clears every parameter set before.
     */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        if (!ready) {
            return ERROR_ENGINE_INIT;
        }
        this.text = text != null ? text : "";
        this.listener = listener;
        begun = false;
        paused = false;
        // speed, pitch and volume go from 0 to 100, 50 being the service's normal rate and pitch
        tts.setSpeechRate(Math.max(intParam(SpeechConstant.SPEED, 50), 10) / 50f);
        tts.setPitch(Math.max(intParam(SpeechConstant.PITCH, 50), 10) / 50f);
        speakParams = new Bundle();
        speakParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, intParam(SpeechConstant.VOLUME, 100) / 100f);
        selectVoice(params.get(SpeechConstant.VOICE_NAME));
        return speakFrom(0) ? ErrorCode.SUCCESS : ERROR_ENGINE_INIT;
    }

    public void pauseSpeaking() {
        if (speaking && !paused) {
            paused = true;
            session++;
            tts.stop();
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (speaking && paused) {
            paused = false;
            if (speakFrom(position)) {
                listener.onSpeakResumed();
            } else {
                speaking = false;
                listener.onCompleted(new SpeechError(ERROR_ENGINE_INIT, "语音引擎不可用"));
            }
        }
    }

    public void stopSpeaking() {
        session++;
        speaking = false;
        paused = false;
        tts.stop();
    }

    public boolean destroy() {
        stopSpeaking();
        tts.shutdown();
        return true;
    }

    private int intParam(String key, int defaultValue) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * name is a voice of the service or a language tag (SpeechUtility lists those); anything else
     * speaks simplified Chinese.
     */
    private void selectVoice(String name) {
        if (!TextUtils.isEmpty(name)) {
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                for (Voice voice : voices) {
                    if (name.equals(voice.getName())) {
                        tts.setVoice(voice);
                        return;
                    }
                }
            }
            Locale locale = Locale.forLanguageTag(name);
            if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                tts.setLanguage(locale);
                return;
            }
        }
        tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * Queues text from start on, in pieces the service accepts; each utterance id holds the session,
     * the piece's bounds and whether it is the last.
     */
    private boolean speakFrom(int start) {
        session++;
        speaking = true;
        position = start;
        int max = TextToSpeech.getMaxSpeechInputLength();
        int queueMode = TextToSpeech.QUEUE_FLUSH;
        int from = start;
        do {
            int to = Math.min(text.length(), from + max);
            String id = session + ":" + from + ":" + to + ":" + (to >= text.length());
            if (tts.speak(text.substring(from, to), queueMode, speakParams, id) != TextToSpeech.SUCCESS) {
                session++;
                tts.stop();
                return false;
            }
            queueMode = TextToSpeech.QUEUE_ADD;
            from = to;
        } while (from < text.length());
        return true;
    }

    private int percent(int offset) {
        return text.length() == 0 ? 100 : offset * 100 / text.length();
    }

    private static int errorCode(int ttsError) {
        switch (ttsError) {
            case TextToSpeech.ERROR_NETWORK_TIMEOUT:
                return ERROR_NETWORK_TIMEOUT;
            case TextToSpeech.ERROR_NETWORK:
                return ERROR_NETWORK;
            default:
                return ERROR_SYNTHESIS;
        }
    }

    private static String errorDescription(int ttsError) {
        switch (ttsError) {
            case TextToSpeech.ERROR_NETWORK_TIMEOUT:
                return "网络连接超时";
            case TextToSpeech.ERROR_NETWORK:
                return "网络连接失败";
            case TextToSpeech.ERROR_NOT_INSTALLED_YET:
                return "语音数据尚未安装";
            default:
                return "语音合成失败";
        }
    }

    /**
     * Runs on the service's thread; every report is handed to the main thread and dropped there
     * when its session is over.
     */
    private class Progress extends UtteranceProgressListener {
        private void post(final String utteranceId, final Callback callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String[] parts = utteranceId.split(":");
                    if (listener != null && speaking && Integer.parseInt(parts[0]) == session) {
                        callback.run(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Boolean.parseBoolean(parts[3]));
                    }
                }
            });
        }

        @Override
        public void onStart(String utteranceId) {
            post(utteranceId, new Callback() {
                @Override
                void run(int from, int to, boolean last) {
                    position = from;
                    if (!begun) {
                        begun = true;
                        listener.onSpeakBegin();
                    }
                }
            });
        }

        @Override
        public void onRangeStart(String utteranceId, final int start, final int end, int frame) {
            post(utteranceId, new Callback() {
                @Override
                void run(int from, int to, boolean last) {
                    position = from + start;
                    listener.onSpeakProgress(percent(from + start), from + start, from + end);
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            post(utteranceId, new Callback() {
                @Override
                void run(int from, int to, boolean last) {
                    position = to;
                    if (last) {
                        speaking = false;
                        listener.onCompleted(null);
                    } else {
                        listener.onSpeakProgress(percent(to), from, to);
                    }
                }
            });
        }

        @Override
        public void onError(String utteranceId, final int errorCode) {
            post(utteranceId, new Callback() {
                @Override
                void run(int from, int to, boolean last) {
                    // the pieces still queued are dropped with the failed one
                    session++;
                    speaking = false;
                    tts.stop();
                    listener.onCompleted(new SpeechError(errorCode(errorCode), errorDescription(errorCode)));
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            onError(utteranceId, TextToSpeech.ERROR);
        }
    }

    private abstract static class Callback {
        abstract void run(int from, int to, boolean last);
    }
}
