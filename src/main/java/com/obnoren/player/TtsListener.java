/*
 * Callbacks for engine events; TtsEngine calls each one through its notify methods only when a
 * listener is set.
 */
package com.obnoren.player;

public interface TtsListener {

	void onCompleted();

	void onProgress(int state);

	void onParamsChanged(int speed, int volume, int pitch, boolean changed);

	void onError(TtsException e);

	void onEngineError(TtsEngine engine, TtsException e);

	void onSynthesisState(boolean completed, int percent);

	void onSynthesisError(boolean started, TtsException e);

	void onStarted();

	void onPaused();

	void onResumed();
}
