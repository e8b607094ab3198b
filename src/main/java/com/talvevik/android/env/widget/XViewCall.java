package com.talvevik.android.env.widget;

/**
 * Implemented by an env-aware view, so its EnvUIChanger can call it back.
 */
public interface XViewCall<V> {

    /**
     * The environment changed (see EnvResManager.notifyEnvChanged): apply it to the view again.
     */
    void onEnvChanged(V view);
}
