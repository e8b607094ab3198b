/*
 * Single callback fired by TtsEngine.fireEvent.
 */
package com.obnoren.player;

public interface TtsObserver {

	void onEvent();

}
