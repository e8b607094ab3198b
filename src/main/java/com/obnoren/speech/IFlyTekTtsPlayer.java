/*
 * Implements a TtsEngine on the iFlytek SpeechSynthesizer. The first speak creates the synthesizer
 * asynchronously, and SynthInitListener then calls doSpeak. doSpeak applies the engine, voice and
 * speed parameters and starts speaking with the shared speakListener, whose callbacks become
 * TtsEngine notifications. For the cloud engine, a failed utterance is checked in turn against the
 * network-retry, reinit, quota-retry and fatal policies. cancel and destroy tear down the static
 * SpeechUtility, and the methods that read it recreate it when it is null.
 */
package com.obnoren.speech;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.obnoren.player.ErrorRecoveryCheck;
import com.obnoren.player.FatalErrorChecker;
import com.obnoren.player.PlayerResources;
import com.obnoren.player.RetryCountChecker;
import com.obnoren.player.TtsEngine;
import com.obnoren.player.TtsException;
import com.obnoren.player.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 科大讯飞语音实现
 */
public abstract class IFlyTekTtsPlayer extends TtsEngine implements SpeakerCatalog {

    private static String TAG = "IFlyTekTtsPlayer";

    /**
     * These policies are consulted only for the cloud engine, in onCompleted, in this order:
     * network retry, reinit, quota retry, then fatal.
     */
    private static final RetryCountChecker<SpeechError> networkErrorPolicy = new CloudRetryChecker(1);

    private static final ErrorRecoveryCheck<SpeechError> reinitErrorPolicy = new ReinitErrorChecker();

    private static final RetryCountChecker<SpeechError> quotaErrorPolicy = new LocalRetryChecker(2);

    private static final FatalErrorChecker<SpeechError> fatalErrorPolicy = new LocalFatalErrorChecker();

    private final String appId;
    /**
     * Overwritten by the constructor. isCloudEngine treats any value other than TYPE_CLOUD,
     * including null, as the local engine.
     */
    private String engineType = SpeechConstant.TYPE_CLOUD;
    /**
     * Set by the first cancel and cleared only by initEngine, so cancel tears down at most once
     * per init.
     */
    private AtomicBoolean releasing = new AtomicBoolean(false);//防止重复释放
    private SpeechSynthesizer synthesizer; // 语音合成对象
    /**
     * One listener serves every utterance, so its retry counters carry over between failed
     * attempts until a successful start or the final error branch resets them.
     */
    private SynthesizerListener speakListener = new SynthesizerListener() {

        private final AtomicInteger retryCount = new AtomicInteger(0);
        private final AtomicInteger quotaRetryCount = new AtomicInteger(0);

        @Override
        public void onSpeakBegin() {
            // A successful start clears both counters, so the retry limits count consecutive
            // failures rather than failures over the engine's lifetime.
            retryCount.set(0);
            quotaRetryCount.set(0);
            notifyStarted();
        }

        @Override
        public void onSpeakPaused() {
            notifyPaused();
        }

        @Override
        public void onSpeakResumed() {
            notifyResumed();
        }

        @Override
        public void onBufferProgress(int i, int i1, int i2, String s) {

        }

        @Override
        public void onSpeakProgress(int i, int i1, int i2) {
            ///回调返回合成进度   i = 进度
            notifyParams(i, i1, i2, false);
        }

        @Override
        public void onCompleted(SpeechError speechError) {
            // Normal completion is also reported through notifyError, with a null error.
            if (null == speechError) {
                notifyError(null);
            } else {
                final TtsException error = new TtsException(speechError.getErrorCode(), speechError.getErrorDescription());
                if (isCloudEngine()) {
                    // getAndIncrement hands the checker the count before this failure. The first
                    // failure sees 0 and the second sees 1.
                    if (networkErrorPolicy.shouldRetry(speechError, retryCount.getAndIncrement())) {
                        Log.e(TAG, speechError.getErrorDescription());
                        // The retry is reported 300 ms later. The reinit branch below does the
                        // same after first rebuilding the utility in MSC mode.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifySynthesisError(true, error);
                            }
                        }, 300);
                    } else if (reinitErrorPolicy.shouldRecover(getContext(), speechError)) {
                        Log.e(TAG, speechError.getErrorDescription());
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initMscUtility();
                                notifySynthesisError(true, error);
                            }
                        }, 300);
                    } else if (quotaErrorPolicy.shouldRetry(speechError, quotaRetryCount.getAndIncrement())) {
                        Log.e(TAG, speechError.getErrorDescription());
                        notifySynthesisError(false, error);
                    } else {
                        // No retry applies any more, so both counters are reset for the next
                        // utterance.
                        retryCount.set(0);
                        quotaRetryCount.set(0);
                        if (fatalErrorPolicy.isFatal(speechError)) {
                            Log.e(TAG, speechError.getErrorDescription() + "(" + speechError.getErrorCode() + ")");
                            // A fatal error reports this engine itself through notifyEngineError.
                            notifyEngineError(IFlyTekTtsPlayer.this, error);
                        } else {
                            notifyError(error);
                        }
                    }
                } else {
                    // The local engine gets no retry or recovery, and each error is passed
                    // straight on.
                    notifyError(error);
                }
            }
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };

    private InitFailureTask initFailureTask = new InitFailureTask();

    public IFlyTekTtsPlayer(Context context, String appId, String engineType, String logPath) {
        super(context);
        this.appId = appId;
        // The engineType argument replaces the TYPE_CLOUD default.
        this.engineType = engineType;
        // initUtility destroys any existing utility first, so a new player always leaves one
        // utility configured with its own appId.
        initUtility();
    }

    /**
     * Builds a utility with only the appId setting and no engine mode, after destroying any
     * current one.
     */
    private void initUtility() {
        if (SpeechUtility.getUtility() != null) {
            SpeechUtility.getUtility().destroy();
        }
        String params = "";
        SpeechUtility.createUtility(getContext().getApplicationContext(), params + SpeechConstant.APPID + "=" + appId);
    }

    /**
     * Adds the MSC engine mode after the appId, joined by a comma. Only the reinit error branch
     * calls this.
     */
    private void initMscUtility() {
        if (SpeechUtility.getUtility() != null) {
            SpeechUtility.getUtility().destroy();
        }
        String params = SpeechConstant.APPID + "=" + appId;
        //切换语音引擎为msc
        params += ",";
        params += SpeechConstant.ENGINE_MODE + "=" + SpeechConstant.MODE_MSC;

        SpeechUtility.createUtility(getContext().getApplicationContext(), params);
    }

    /**
     * 是否是云端引擎
     */
    private boolean isCloudEngine(){
        // TextUtils.equals tolerates null, so a null engineType counts as local.
        return TextUtils.equals(engineType, SpeechConstant.TYPE_CLOUD);
    }

    //是否已经下载完并安装好语音引擎
    @Override
    public final boolean isEngineInstalled() {
        boolean ready;
        // The cloud engine needs nothing installed. For the local engine, checkServiceInstalled
        // decides, after the utility is rebuilt if cancel or destroy removed it.
        if (isCloudEngine()) {
            ready = true;
        } else {
            if (SpeechUtility.getUtility() == null) {
                initUtility();
            }
            ready = SpeechUtility.getUtility().checkServiceInstalled();
        }
        return ready;
    }

    @Override
    public String getComponentName() {
        return "语记";
    }

    @Override
    public String getComponentUrl() {
        // The utility may have been destroyed by cancel() or destroy(), so it is recreated on
        // demand.
        if (SpeechUtility.getUtility() == null) {
            initUtility();
        }
        return SpeechUtility.getUtility().getComponentUrl();
    }

    protected final List<Voice> loadCloudVoices() {
        // Returns the voices field as it is, without querying the service.
        return voices;
    }

    /**
     * 从讯飞中获取所有的音色列表
     */
    protected final List<Voice> loadLocalVoices() {
        // Expects TTS parameter JSON shaped as ret "0" with result.tts as an array. Any other ret,
        // a missing level or a JSONException leaves the list empty.
        List<Voice> voiceList = new ArrayList<>();
        if (SpeechUtility.getUtility() == null) {
            initUtility();
        }
        String speakerJsonStr = SpeechUtility.getUtility().getParameter(SpeechConstant.TTS);
        if (!TextUtils.isEmpty(speakerJsonStr)) {
            try {
                JSONObject speakerJson = new JSONObject(speakerJsonStr);
                String code = !speakerJson.isNull("ret") ? speakerJson.getString("ret") : null;
                if (TextUtils.equals(code, "0")) {
                    JSONObject rootData = !speakerJson.isNull("result") ? speakerJson.getJSONObject("result") : null;
                    if (rootData != null) {
                        JSONArray dataArray = !rootData.isNull("tts") ? rootData.getJSONArray("tts") : null;
                        if (dataArray != null && dataArray.length() > 0) {
                            int size = dataArray.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject dataJSON = dataArray.getJSONObject(i);
                                String alias = !dataJSON.isNull("nickname") ? dataJSON.getString("nickname") : null;
                                String name = !dataJSON.isNull("name") ? dataJSON.getString("name") : null;
                                String sex = !dataJSON.isNull("sex") ? dataJSON.getString("sex") : null;
                                String lang = !dataJSON.isNull("language") ? dataJSON.getString("language") : null;
                                String accent = !dataJSON.isNull("accent") ? dataJSON.getString("accent") : null;
                                // Entries without a nickname are dropped. The rest are kept only
                                // when Voice reports their language or accent as supported.
                                if (!TextUtils.isEmpty(alias)) {
                                    Voice voice = new Voice(alias, name, sex, lang, accent);
                                    if (voice.isSupportedLanguage() || voice.isSupportedAccent()) {
                                        voiceList.add(voice);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The result is never empty. For example, two entries, one without a nickname and one with
        // an unsupported language and accent, give a list holding only the default voice.
        if (voiceList.isEmpty()) {
            voiceList.add(getDefaultVoice());
        }
        return voiceList;
    }

    @Override
    public void initEngine() {
        // Re-arms cancel, and rebuilds the utility only if cancel or destroy removed it.
        releasing.set(false);
        if (SpeechUtility.getUtility() == null) {
            initUtility();
        }
    }

    @Override
    public void speak(String text) {
        super.speak(text);
        // Creation is asynchronous: this first call only reports a not-ready state, and
        // SynthInitListener.onInit speaks the text once the engine answers. Later calls speak at
        // once.
        if (this.synthesizer == null) {
            notifySynthesisState(false, 0);
            this.synthesizer = SpeechSynthesizer.createSynthesizer(this.getContext(), new SynthInitListener(text));
        } else {
            doSpeak(text);
        }
    }

    /**
     * 执行语音合成
     */
    private void doSpeak(String text){
        if (SpeechUtility.getUtility() == null) {
            initUtility();
        }
        if (null != this.synthesizer) {
            this.synthesizer.setParameter(SpeechConstant.PARAMS, null);
            // Cloud uses the MSC mode with the cloud type. Any other engineType uses the plus mode
            // with the local type.
            this.synthesizer.setParameter(SpeechConstant.ENGINE_MODE, isCloudEngine() ? SpeechConstant.MODE_MSC : SpeechConstant.MODE_PLUS);
            this.synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, isCloudEngine() ? SpeechConstant.TYPE_CLOUD : SpeechConstant.TYPE_LOCAL);
            // findVoice may return null, in which case the default voice's alias is used.
            Voice voice = findVoice(true);
            if(null == voice){
                voice = getDefaultVoice();
            }
            this.synthesizer.setParameter(SpeechConstant.VOICE_NAME, voice.alias);
            this.synthesizer.setParameter(SpeechConstant.SPEED, String.valueOf(getSpeed()));
            this.synthesizer.setParameter(SpeechConstant.PITCH, String.valueOf(50));
            this.synthesizer.setParameter(SpeechConstant.VOLUME, String.valueOf(80));
            this.synthesizer.setParameter("request_audio_focus", "true");//requestFocus
            try {
                // Any code other than SUCCESS discards the synthesizer, so the next speak goes
                // back through the asynchronous creation path.
                int speakCode = this.synthesizer.startSpeaking(text, this.speakListener);
                if (speakCode != ErrorCode.SUCCESS) {
                    String message = "start speak error : " + speakCode;
                    Log.e(TAG, message);
                    if (this.synthesizer != null) {
                        synthesizer.destroy();
                        synthesizer = null;
                    }
                    // Code 21001 is raised as an engine error. Every other code is an ordinary
                    // error with the same init message.
                    if(speakCode == 21001){
                        notifyEngineError(this, new TtsException(speakCode, getContext().getString(PlayerResources.StringIds.player_iflytek_speech_error_init)));
                    } else {
                        notifyError(new TtsException(getContext().getString(PlayerResources.StringIds.player_iflytek_speech_error_init)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception from startSpeaking also discards the synthesizer, and it is
                // reported with the unknown-error message.
                if (this.synthesizer != null) {
                    synthesizer.destroy();
                    synthesizer = null;
                }
                notifyError(new TtsException(getContext().getString(PlayerResources.StringIds.player_iflytek_speech_error_unknown)));
            }
        }
    }

    @Override
    public void pause() {
        // The base state changes first. Before the synthesizer exists only that state changes,
        // which SynthInitListener checks after speaking starts.
        super.pause();
        if (null != this.synthesizer) {
            this.synthesizer.pauseSpeaking();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (null != this.synthesizer) {
            this.synthesizer.resumeSpeaking();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (null != this.synthesizer) {
            this.synthesizer.stopSpeaking();
        }
    }

    @Override
    public void cancel() {
        // compareAndSet lets only the first cancel after initEngine run. A repeat does nothing,
        // not even super.cancel().
        if (releasing.compareAndSet(false, true)) {
            super.cancel();
            if (null != this.synthesizer) {
                this.synthesizer.destroy();
                this.synthesizer = null;
            }
            if (SpeechUtility.getUtility() != null) {
                SpeechUtility.getUtility().destroy();
            }
        }
    }

    @Override
    public void destroy() {
        // destroy ignores the releasing flag, so it also tears down after cancel, and it destroys
        // the static utility shared by all callers.
        super.destroy();
        if (null != this.synthesizer) {
            this.synthesizer.destroy();
            this.synthesizer = null;
        }
        if (SpeechUtility.getUtility() != null) {
            SpeechUtility.getUtility().destroy();
        }
    }

    /**
     * Keeps the text of the speak call that started creation, so that text is spoken once the
     * engine is ready.
     */
    class SynthInitListener implements InitListener {

        private String text;

        public SynthInitListener(String text) {
            this.text = text;
        }

        @Override
        public void onInit(int code) {
            // Sent on both success and failure, before the code is checked.
            notifyCompleted();
            if (code == ErrorCode.SUCCESS) {
                doSpeak(text);
                // a pause asked while the synthesizer was starting holds the speech just begun
                if (getState() == 2) {
                    pause();
                }
            } else {
                String message = "init speak error : " + code;
                Log.e(TAG, message);
                // The failure is handled 300 ms later by the single shared InitFailureTask.
                postDelayed(initFailureTask, 300);
            }
        }
    }


    /**
     * Shows the init-failure toast and drops the synthesizer, so the next speak starts creation
     * again. It then reports the init error.
     */
    class InitFailureTask implements Runnable {
        @Override
        public void run() {
            Toast.makeText(getContext(), PlayerResources.StringIds.player_iflytek_speech_error_init, Toast.LENGTH_SHORT).show();
            if (null != synthesizer) {
                synthesizer.destroy();
                synthesizer = null;
            }
            notifyError(new TtsException(getContext().getString(PlayerResources.StringIds.player_iflytek_speech_error_init)));
        }
    }
}
