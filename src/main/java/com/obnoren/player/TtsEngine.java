/*
 * Abstract base for speech engines that stores each engine's speed and voice alias in its own
 * SharedPreferences file, named by the subclass. The playback calls speak, pause, resume, stop,
 * reset and cancel change an integer state, and setState reports each change to the single
 * TtsListener through onProgress. While speaking, a phone-state receiver pauses playback on an
 * incoming or outgoing call. A separate TtsObservable lets any number of TtsObservers hear
 * fireEvent, independent of the listener.
 */
package com.obnoren.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public abstract class TtsEngine {
    private final Context context;
    /**
     * Bound to the main looper, so runnables given to postDelayed run on the main thread.
     */
    private final Handler handler;
    private TtsObservable observable;
    /**
     * Null whenever it is not registered; the register and unregister helpers use this to avoid
     * registering twice or unregistering an unknown receiver.
     */
    private BroadcastReceiver receiver;
    /**
     * Only one listener is kept; while it is null every notify method does nothing.
     */
    private TtsListener listener;
    // 0 stopped, 1 playing, 2 paused, 3 reset
    private int state = 3;
    private int speed;
    private int volume;
    private String voiceAlias;

    public TtsEngine(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        observable = new TtsObservable();
        // This runs before the subclass constructor body, so getPrefsName and getDefaultVoice must
        // not depend on fields the subclass initializes.
        loadPreferences();
    }

    private void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        // Speed defaults to 50 when nothing is saved; volume is fixed at 100 and never persisted.
        speed = prefs.getInt("speed", 50);
        volume = 100;
        // With no saved alias the default voice's alias is used, so getDefaultVoice must not
        // return null.
        voiceAlias = prefs.getString("speaker_alias", getDefaultVoice().alias);
    }

    public final void addObserver(TtsObserver observer) {
        observable.registerObserver(observer);
    }

    /**
     * Observers are called synchronously on the calling thread.
     */
    public final void fireEvent() {
        observable.notifyListeners();
    }

    public boolean isEngineInstalled() {
        return false;
    }

    public String getComponentName() {
        return null;
    }

    public String getComponentUrl() {
        return null;
    }

    protected abstract String getPrefsName();

    protected abstract Voice getDefaultVoice();

    /**
     * Rereads speed and alias, e.g. after the preference file was cleared elsewhere.
     */
    public void reload() {
        loadPreferences();
    }

    protected final Context getContext() {
        return context;
    }

    public final int getSpeed() {
        return speed;
    }


    /**
     * The value is written with commit, which blocks until saved; no listener is notified.
     */
    public final void setSpeed(int speed) {
        this.speed = speed;
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("speed", speed);
        editor.commit();
    }

    public final int getVolume() {
        return volume;
    }

    /**
     * Looks up the voice whose alias equals the saved alias. On a miss with clearOnError, this
     * engine's whole preference file is wiped, which also resets speed to 50. It reloads so the
     * alias becomes the default voice's alias, and searches once more with false, so the recursion
     * stops after one level. The result is still null if the default voice is not in getVoices.
     */
    public final Voice findVoice(boolean clearOnError) {
        List<Voice> voiceList = getVoices();
        for (Voice v : voiceList) {
            if (v != null && TextUtils.equals(v.alias, this.voiceAlias)) {
                return v;
            }
        }
        Voice v = null;
        if (clearOnError) {
            TtsPrefs.clearPrefs(getContext(), getPrefsName());
            loadPreferences();
            v = findVoice(false);
        }
        return v;
    }

    /**
     * The voice must not be null; its alias is kept in memory and committed to preferences.
     */
    public final void setVoice(Voice voice) {
        this.voiceAlias = voice.alias;
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("speaker_alias", voice.alias);
        editor.commit();
    }

    public abstract List<Voice> getVoices();

    public final void setListener(TtsListener listener) {
        this.listener = listener;
    }

    public final int getState() {
        return state;
    }

    /**
     * Every state change goes through here, so the listener sees each one via onProgress.
     */
    protected final void setState(int state) {
        this.state = state;
        notifyStateChanged(state);
    }

    protected final void postDelayed(Runnable r, long delay) {
        if (handler != null) {
            handler.postDelayed(r, delay);
        }
    }

    protected final void notifyStateChanged(int state) {
        if (listener != null) {
            listener.onProgress(state);
        }
    }

    protected final void notifyStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    protected final void notifyParams(int speed, int volume,
                                      int pitch, boolean post) {
        if (listener != null) {
            listener.onParamsChanged(speed, volume, pitch, post);
        }
    }

    /**
     * Unlike setState, this sets the paused state without calling onProgress.
     */
    protected final void notifyPaused() {
        if (listener != null) {
            listener.onPaused();
        }
        Log.e("TAG", "$$$ onTtsPaused");
        state = 2;
    }

    protected final void notifyResumed() {
        if (listener != null) {
            listener.onResumed();
        }
    }

    protected final void notifyError(TtsException e) {
        if (listener != null) {
            listener.onError(e);
        }

    }

    protected final void notifySynthesisState(boolean completed, int percent) {
        if (listener != null) {
            listener.onSynthesisState(completed, percent);
        }
    }

    protected final void notifyCompleted() {
        if (listener != null) {
            listener.onCompleted();
        }

    }

    protected final void notifySynthesisError(boolean started, TtsException e) {
        if (listener != null) {
            listener.onSynthesisError(started, e);
        }

    }

    protected final void notifyEngineError(TtsEngine engine, TtsException e) {
        if (listener != null) {
            listener.onEngineError(engine, e);
        }
    }

    public abstract void openSettings();

    public abstract void refreshVoices();

    public abstract void initEngine();


    public void speak(String content) {
        // Phone events are watched from speak until pause, cancel or destroy; stop and reset
        // leave the receiver registered.
        setState(1);
        registerPhoneReceiver();
    }

    /**
     * The state is set first, so onProgress fires before the receiver is removed.
     */
    public void pause() {
        setState(2);
        unregisterPhoneReceiver();
    }

    public void resume() {
        setState(1);
    }

    public void stop() {
        setState(0);
    }

    public final void reset() {
        setState(3);
    }

    public void cancel() {
        setState(3);
        unregisterPhoneReceiver();
    }

    /**
     * State and listener are left as they are; only the receiver and all observers are dropped.
     */
    public void destroy() {
        unregisterPhoneReceiver();
        observable.unregisterAll();
    }

    private void registerPhoneReceiver() {
        // Guard keeps repeated speak calls from registering a second receiver.
        if (receiver == null) {
            receiver = new PhoneStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
            filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
            // Priority 1000 asks for this receiver to be among the first to receive these
            // broadcasts.
            filter.setPriority(1000);
            context.registerReceiver(receiver, filter);
        }
    }

    private void unregisterPhoneReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets the next speak register again and makes further unregister
            // calls no-ops.
            receiver = null;
        }
    }


    // pauses playback on an incoming or outgoing call
    class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("android.intent.action.PHONE_STATE")) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Only ringing pauses playback; idle and off-hook are ignored, so nothing
                    // resumes when the call ends.
                    switch (tm.getCallState()) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            // pause also unregisters this receiver, so no more call events arrive
                            // until speak is called again.
                            if (state == 1) {
                                pause();
                            }
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            break;
                    }
                } else if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                    String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    // An outgoing call pauses only when the intent carries a non-empty number.
                    if (!TextUtils.isEmpty(number)) {
                        if (state == 1) {
                            pause();
                        }
                    }
                }
            }
        }
    }
}
