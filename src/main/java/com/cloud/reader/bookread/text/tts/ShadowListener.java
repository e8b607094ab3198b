/*
 * Receives vertical slide deltas, slide ends and dismiss taps from TtsShadowView.
 */
package com.cloud.reader.bookread.text.tts;

public abstract interface ShadowListener {
	public abstract void onScroll(int state, int delta);

	public abstract void onScrollEnd(int state, int delta);

	public abstract void onDismiss();
}
