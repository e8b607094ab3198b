/*
 * Callbacks TtsController uses to report playing and status changes, stops, page-change requests,
 * refreshes, sentence changes, failures and menu closing, and to ask whether auto-play is on.
 */
package com.cloud.reader.bookread.text.tts;

public abstract interface PlaybackListener {
	public abstract void onPlayingChanged(boolean playing);

	public abstract void onStatusChanged(boolean playing, int status);

	public abstract void onPlaybackStopped();

	public abstract void onPlaybackChanged(boolean isPrevious);

	public abstract void onViewRefresh();

	public abstract void onSentenceChanged();

	public abstract void onPlayFailed();

	public abstract void onCloseMenu();

	public abstract boolean isAutoPlaying();
}
