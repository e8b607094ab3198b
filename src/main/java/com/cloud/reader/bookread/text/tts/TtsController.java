/*
 * Drives text-to-speech reading of the page shown in a PageView, using either a cloud or a local
 * TtsEngine and relaying their callbacks to the view and a PlaybackListener. startPlayback, playAt
 * and the delayed runnables all end in playInternal, which lays the page text into the shared
 * TextOffsetIndex, speaks the joined text and suspends the eye-strain reminder. PlayerCallback
 * turns engine progress percents into a chapter id and offset through the same index to move the
 * highlight and turn pages. On a null error it turns the page and re-enters playInternal through
 * messageHandler. Volume mode is saved on play and restored on stop, and release tears down both
 * engines and any pending posts.
 */
package com.cloud.reader.bookread.text.tts;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.bookread.EyestrainManager;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.cloud.reader.bookread.text.touch.ViewAction;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.download.DownloadTask;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.settingpopmenu.TtsSettingPopMenu;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;
import com.obnoren.player.PlayerUtils;
import com.obnoren.player.TtsEngine;
import com.obnoren.player.TtsException;
import com.obnoren.player.TtsListener;
import com.obnoren.player.TtsObserver;
import com.obnoren.player.TtsPrefs;
import com.obnoren.player.Voice;
import com.obnoren.speech.CloudTtsEngine;
import com.obnoren.speech.LocalTtsEngine;

import java.util.List;

public final class TtsController extends ViewAction {
	private final Activity activity;
	private final PageView readerView;
	private final ReadSettingListener textConfig;
	private TtsSettingPopMenu settingMenu;

	private TtsEngine cloudPlayer;
	private TtsEngine localPlayer;
	/**
	 * Set to one of the two engines above; switchPlayer flips between them.
	 */
	private TtsEngine activePlayer;
	private final PlaybackListener playbackListener;
	private final TextOffsetIndex textIndex;
	private Handler handler;
	private SleepTimer countdownTimer;
	/**
	 * -99999 marks that no volume mode is saved; see saveVolumeMode.
	 */
	private int savedVolumeMode = -99999;

	/**
	 * Refreshes the menu's speaker list when the local engine notifies its observers.
	 */
	private TtsObserver menuListener = new TtsObserver() {
		@Override
		public void onEvent() {
			if (TtsController.this.settingMenu != null)
				TtsController.this.settingMenu.refreshSpeakers(true);
		}
	};
	private PlayerCallback playerCallback = new PlayerCallback();
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What 0 re-enters onError with a null error to continue after a page turn; what 1
			// replays without the music check.
			switch (msg.what) {
			case 0:
				TtsController.this.playerCallback.onError(null);
				break;
			case 1:
				TtsController.this.playInternal(false, false, null);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	public TtsController(Activity activity, PageView readerView,
			ReadSettingListener textConfig, PlaybackListener playbackListener) {
		this.activity = activity;
		this.readerView = readerView;
		this.textConfig = textConfig;
		this.playbackListener = playbackListener;

		this.textIndex = new TextOffsetIndex();
		this.textIndex.reset();

		initPlayers();
	}

	private void initPlayers() {
		this.cloudPlayer = new CloudTtsEngine(this.activity, "YOUR_APP_ID",
				PathUtil.resolvePath("temp/msc/cloud.log"));
		this.cloudPlayer.setListener(this.playerCallback);

		this.localPlayer = new LocalTtsEngine(this.activity, "YOUR_APP_ID",
				PathUtil.resolvePath("temp/msc/local.log"));
		this.localPlayer.addObserver(this.menuListener);
		this.localPlayer.setListener(this.playerCallback);

		// Mode 0 selects the cloud engine and mode 1 the local one.
		boolean useCloud = TtsPrefs.getPlayMode(this.activity) == 0;
		if (isCloudAvailable()) {
			// On first launch with the local engine installed, local is preferred and mode 1 is
			// persisted.
			if ((TtsPrefs.isFirstLaunch(this.activity)) && (isLocalPlaying())) {
				TtsPrefs.setPlayMode(this.activity, 1);
				useCloud = false;
			}

			// Fall back to the cloud engine when the local one is not usable
			if ((!useCloud) && (!isLocalPlaying())) {
				TtsPrefs.setPlayMode(this.activity, 0);
				useCloud = true;
			}
		} else {
			// When AppSession is not available, the cloud engine is forced and mode 0 is
			// persisted.
			TtsPrefs.setPlayMode(this.activity, 0);
			useCloud = true;
		}

		this.activePlayer = (useCloud ? this.cloudPlayer : this.localPlayer);
		// Carries only the delayed auto-play posts, so scheduleAutoPlay can clear it without
		// touching messageHandler.
		this.handler = new Handler();
	}

	public final boolean isCloudAvailable() {
		return AppSession.getInstance().isAvailable();
	}

	public final boolean isLocalPlaying() {
		return this.localPlayer.isEngineInstalled();
	}

	/**
	 * Queues a download of the local engine component through ActionDispatcher, using the
	 * component name and link the engine reports.
	 */
	public final void downloadCurrent() {
		String name = this.localPlayer.getComponentName();
		String url = this.localPlayer.getComponentUrl();
		DownloadTask task = new DownloadTask();
		task.setLink(url);
		task.setName(name);
		task.setType(15);

		ActionDispatcher.downloadWithData(this.activity, false, task);
	}

	public void switchPlayer() {
		this.activePlayer = (isCloudActive() ? this.localPlayer
				: this.cloudPlayer);
	}

	public boolean isCloudActive() {
		return this.activePlayer == this.cloudPlayer;
	}

	public void pause() {
		if (this.activePlayer != null)
			this.activePlayer.reload();

	}

	public void resume() {
		if (this.activePlayer != null)
			this.activePlayer.refreshVoices();

	}

	/**
	 * Does nothing while the engine state is 0. Otherwise it stops speaking but stays in TTS mode,
	 * and resumes the eye-strain reminder.
	 */
	public void stopPlayback() {
		if (getState() == 0)
			return;

		updateUi(false, true);
	}

	/**
	 * Clearing first makes repeated calls collapse into one startPlayback 300 ms after the last.
	 */
	public void scheduleAutoPlay() {
		this.handler.removeCallbacksAndMessages(null);
		this.handler.postDelayed(new PlayRunnable(), 300L);
	}

	public boolean isMenuShowing() {
		return (this.settingMenu != null) && (this.settingMenu.isShowing());
	}

	public void showMenu() {
		if (this.settingMenu == null)
			this.settingMenu = new TtsSettingPopMenu(this.activity, this,
					this.textConfig);

		this.settingMenu.show();
	}

	public void dismissMenu() {
		if (this.settingMenu != null)
			this.settingMenu.dismiss();

	}

	public void refreshMenu() {
		if (this.settingMenu != null)
			this.settingMenu.removeFromWindow();

	}

	/**
	 * Reached from the engine-error dialog. With the menu open it restarts the menu's show;
	 * otherwise it stops, switches engine, replays after 300 ms and persists mode 0 for cloud or 1
	 * for local.
	 */
	private void retryPlayback() {
		if (isMenuShowing()) {
			this.settingMenu.beginShow();
		} else {
			stopPlayback();
			switchPlayer();
			scheduleAutoPlay();

			TtsPrefs.setPlayMode(this.activity,
					isCloudActive() ? 0 : 1);
		}
	}

	public void stopPlayer() {
		this.activePlayer.openSettings();
	}

	/**
	 * Reads the active engine's speed; seekTo sets it, and getPlaybackProgress reads the engine
	 * volume.
	 */
	public int getPlayerState() {
		return this.activePlayer.getSpeed();
	}

	public void seekTo(int progress) {
		this.activePlayer.setSpeed(progress);
	}

	public int getPlaybackProgress() {
		return this.activePlayer.getVolume();
	}

	public Voice getCurrentVoice() {
		return this.activePlayer.findVoice(true);
	}

	public List<Voice> getVoices() {
		return this.activePlayer.getVoices();
	}

	/**
	 * Stops before changing voice and replays after 300 ms, so speaking restarts with the new
	 * voice.
	 */
	public void selectVoice(Voice speaker) {
		stopPlayback();
		this.activePlayer.setVoice(speaker);
		scheduleAutoPlay();
	}

	/**
	 * Replaces any running timer, shows the full duration in the menu, ticks once a minute and
	 * resumes the engine. When the timer ends, SleepTimer pauses or stops playback.
	 */
	public void startSleepTimer(long duration) {
		cancelSleepTimer();
		updateMenuTimer(duration);
		this.countdownTimer = new SleepTimer(duration, 60000L);
		this.countdownTimer.start();
		play();
	}

	public void cancelSleepTimer() {
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
		}

		// Showing 0 clears the menu clock.
		updateMenuTimer(0L);
	}

	private void updateMenuTimer(long remaining) {
		if (this.settingMenu != null)
			this.settingMenu.showClockTime(remaining);
	}

	/**
	 * Cancels the other engine and initialises the active one first. If playback fails on the last
	 * page, the listener is asked to change page with onPlaybackChanged(true).
	 */
	public boolean startPlayback(boolean checkMusic, boolean refreshView) {
		stopOtherPlayers(this.activePlayer);

		boolean result = playInternal(checkMusic, refreshView, null);

		if ((!result) && (this.readerView.isAtLastPage())
				&& (this.playbackListener != null)) {
			this.playbackListener.onPlaybackChanged(true);
		}

		return result;
	}

	public void togglePlayPause() {
		restoreVolumeMode();

		// In auto-play mode the engine is stopped fully, otherwise only paused.
		if (isAutoPlaying()) {
			updateUi(false, true);
		} else {
			this.activePlayer.pause();
		}
	}

	public void play() {
		saveVolumeMode();
		this.activePlayer.resume();
	}

	/**
	 * Volume is restored and the index cleared so the next playInternal lays the page out again.
	 * The engine is stopped only if its state is not 0, and it is reset last.
	 */
	public void stopAll() {
		restoreVolumeMode();

		this.readerView.setTtsShow(false);
		this.textIndex.reset();

		if (getState() != 0) {
			updateUi(true, true);
		}

		this.playbackListener.onCloseMenu();
		this.playbackListener.onViewRefresh();

		this.activePlayer.reset();
	}

	public void finishPlayback(boolean showToast) {
		// Read before stopAll clears the TTS flag; the quit toast shows only when TTS was showing
		// and showToast is false.
		boolean wasPlaying = this.readerView.isTtsShow();

		if (this.settingMenu != null)
			this.settingMenu.beginDismiss();

		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
		}

		stopAll();
		if ((!wasPlaying) || (showToast))
			return;
		ToastUtil.showResShort(R.string.tts_quit_play);
	}

	/**
	 * Stops the current speech without resuming the eye-strain reminder, shows waiting, then after
	 * 300 ms speaks from the given line range.
	 */
	public void playAt(final int start, final int length) {
		updateUi(false, false);

		notifyState(false, 0);
		this.readerView.setWaiting(true);

		if (this.messageHandler != null)
			this.messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TtsController.this.playInternal(false, false, new LineRange(start,
							length));
				}
			}, 300L);
	}

	/**
	 * State 3 lets every key through. The back key ends playback only while TTS is shown.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {
		if (getState() == 3) {
			return false;
		}

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.readerView.isTtsShow())) {
			finishPlayback(false);
			return true;
		}

		return false;
	}

	private boolean isAutoPlaying() {
		return (this.playbackListener != null)
				&& (this.playbackListener.isAutoPlaying());
	}

	private void notifyPlaying(boolean playing) {
		if (this.playbackListener != null)
			this.playbackListener.onPlayingChanged(playing);
	}

	private void notifyState(boolean caching, int length) {
		if (this.playbackListener != null)
			this.playbackListener.onStatusChanged(caching, length);
	}

	private void notifyPlaybackStopped() {
		if (this.playbackListener != null)
			this.playbackListener.onPlaybackStopped();
	}

	/**
	 * Cancels whichever engine is not the given one, then initialises the given engine.
	 */
	private void stopOtherPlayers(TtsEngine player) {
		if ((this.cloudPlayer != null) && (this.cloudPlayer != player)) {
			this.cloudPlayer.cancel();
		}

		if ((this.localPlayer != null) && (this.localPlayer != player)) {
			this.localPlayer.cancel();
		}

		if (player != null)
			player.initEngine();
	}

	public int getState() {
		return this.activePlayer.getState();
	}

	public boolean isPlaying() {
		return getState() == 1;
	}

	/**
	 * Clearing both handlers first keeps a delayed play from firing during teardown. stopAll runs
	 * while the engines still exist, and then each engine is reset, destroyed and unlinked from
	 * the callback.
	 */
	public void release() {
		cancelSleepTimer();
		this.handler.removeCallbacksAndMessages(null);
		this.messageHandler.removeCallbacksAndMessages(null);
		stopAll();
		if (this.cloudPlayer != null) {
			this.cloudPlayer.reset();
			this.cloudPlayer.destroy();
			this.cloudPlayer.setListener(null);
			this.cloudPlayer = null;
		}
		if (this.localPlayer != null) {
			this.localPlayer.reset();
			this.localPlayer.destroy();
			this.localPlayer.setListener(null);
			this.localPlayer = null;
		}
	}

	/**
	 * Shared stop path: notifies stopped and not playing, stops the engine and clears the
	 * highlighted line range. closePlayback also leaves TTS mode, and resumeEyestrain reschedules
	 * and unsuspends the reminder.
	 */
	private void updateUi(boolean closePlayback, boolean resumeEyestrain) {
		notifyPlaybackStopped();
		this.readerView.setWaiting(false);
		notifyPlaying(false);

		this.activePlayer.stop();

		this.readerView.resetLineRange();

		if (closePlayback) {
			this.readerView.setTtsShow(false);
		}

		this.readerView.invalidate();
		this.playbackListener.onViewRefresh();

		if (resumeEyestrain) {
			EyestrainManager.scheduleReminder();
			EyestrainManager.setSuspended(false);
		}
	}

	private boolean playInternal(boolean checkMusic, boolean refreshView,
			LineRange lineRange) {
		// If other audio is active while the engine state is neither 1 nor 2, waits 200 ms once on
		// the calling thread and gives up with onPlayFailed if the audio is still active.
		if (checkMusic) {
			AudioManager audioManager = (AudioManager) this.activity
					.getSystemService("audio");
			if ((audioManager.isMusicActive()) && (getState() != 1)
					&& (getState() != 2)) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					Logger.error(e);
				}
				if (audioManager.isMusicActive()) {
					this.playbackListener.onPlayFailed();
					return false;
				}
			}
		}

		saveVolumeMode();
		boolean result;

		// An empty page is not spoken; the listener is asked to move on and the call counts as
		// success.
		if (this.readerView.isPageEmpty()) {
			this.playbackListener.onPlaybackChanged(true);
			result = true;
		} else {
			// With no text indexed yet the page must be laid out, so refreshView is overridden.
			if (!this.textIndex.hasSegments()) {
				this.playbackListener.onSentenceChanged();
				refreshView = false;
			}
			// refreshView true skips layout and re-speaks the text already in the index. A failed
			// layout hides TTS on the last page; elsewhere it suspends the reminder and sets menu
			// index 1.
			if ((!refreshView)
					&& (!this.readerView.layoutTtsText(this.textIndex,
							lineRange))) {
				if (this.readerView.isAtLastPage()) {
					this.readerView.setTtsShow(false);
				} else {
					EyestrainManager.cancelTimer();
					EyestrainManager.setSuspended(true);
					updateMenuState(1);
				}

				result = false;
			} else {
				// The waiting indicator is shown only outside auto-play, and onStarted clears it.
				if (!isAutoPlaying()) {
					notifyState(false, 0);
					this.readerView.setWaiting(true);
				}

				notifyPlaying(true);
				this.readerView.setTtsShow(true);

				// Clears the progress dedupe so the first update for the new text is not dropped.
				this.playerCallback.resetProgress();

				this.activePlayer.speak(this.textIndex.getText());
				this.playbackListener.onSentenceChanged();

				EyestrainManager.cancelTimer();
				EyestrainManager.setSuspended(true);
				updateMenuState(1);

				result = true;
			}
		}

		return result;
	}

	private void updateMenuState(int state) {
		if (this.settingMenu != null)
			this.settingMenu.onIndexChanged(state);
	}

	/**
	 * Only the first call after a restore saves the current mode and switches to mode 2. If the
	 * mode is already 2, nothing is saved and restoreVolumeMode then does nothing.
	 */
	private synchronized void saveVolumeMode() {
		if (this.savedVolumeMode == -99999) {
			int currentMode = PlayerUtils.getVolumeMode(this.activity);
			if (currentMode != 2) {
				this.savedVolumeMode = currentMode;
				PlayerUtils.setVolumeMode(this.activity, 2);
			}
		}
	}

	private synchronized void restoreVolumeMode() {
		if (this.savedVolumeMode != -99999) {
			PlayerUtils.setVolumeMode(this.activity, this.savedVolumeMode);

			this.savedVolumeMode = -99999;
		}
	}

	class PlayRunnable implements Runnable {
		PlayRunnable() {
		}

		/**
		 * refreshView true re-speaks the indexed text; if the index is empty, playInternal lays
		 * the page out again.
		 */
		@Override
		public void run() {
			TtsController.this.startPlayback(false, true);
		}
	}

	class PlayerCallback implements TtsListener {
		/**
		 * Last progress triple applied, used to skip repeated identical updates.
		 */
		private int lastPosition = -1;
		private int lastLength = -1;
		private int lastOffset = -1;

		@Override
		public void onProgress(int progress) {
			TtsController.this.updateMenuState(progress);
		}

		@Override
		public void onSynthesisState(boolean caching, int length) {
			TtsController.this.notifyState(caching, length);
		}

		@Override
		public void onCompleted() {
			TtsController.this.notifyPlaybackStopped();
		}

		@Override
		public void onSynthesisError(boolean reload, TtsException error) {
			// reload true replays the indexed text at once. Otherwise a dialog offers retry, and
			// choosing cancel ends playback.
			if (reload) {
				TtsController.this.playInternal(false, true, null);
			} else {
				CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
						TtsController.this.activity);
				builder.setTitle(R.string.hite_humoral);
				builder.setMessage(R.string.iflytek_net_weak);
				builder.setPositiveButton(R.string.label_retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TtsController.this.playInternal(false, true,
										null);
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TtsController.this.dismissMenu();
								TtsController.this.finishPlayback(false);
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						TtsController.this.dismissMenu();
						TtsController.this.finishPlayback(false);
					}
				});
				builder.create().show();
			}
		}

		@Override
		public void onError(TtsException error) {
			// A null error continues reading: playInternal tries a fresh layout. If that fails
			// away from the last page, the highlight is cleared and the page is turned, by
			// scrolling in page-turning mode 0 or by handleBackPress otherwise. Message 0 then
			// brings control back here after 300 ms.
			if (error == null) {
				if (TtsController.this.getState() != 0) {
					if (TtsController.this.playInternal(false, false, null))
						return;
					if (!TtsController.this.readerView.isAtLastPage()) {
						TtsController.this.readerView.resetLineRange();
						TtsController.this.readerView.invalidate();

						if (ReadSettings.getInstance().getPageTurningMode() == 0)
							TtsController.this.readerView.tryScrollForward();
						else {
							TtsController.this.readerView.handleBackPress(true);
						}

						if (TtsController.this.messageHandler != null) {
							TtsController.this.messageHandler
									.sendEmptyMessageDelayed(0, 300L);
						}

						return;
					}

					// On the last page the listener is told to change page, and playback is then
					// stopped below.
					TtsController.this.playbackListener.onPlaybackChanged(true);
				}
			} else if (!TextUtils.isEmpty(error.getErrorDesc())) {
				String msg = error.getErrorDesc();
				// A non-zero code is appended in parentheses, e.g. code 5 turns description D into
				// D(5).
				if (error.getErrorCode() != 0) {
					msg = msg + "(" + error.getErrorCode() + ")";
				}

				Logger.error(msg);
				ToastUtil.showShort(msg);
			}
			// Reached by every path that did not return above.
			TtsController.this.stopAll();
		}

		@Override
		public void onEngineError(TtsEngine engine, TtsException error) {
			// With both engines usable, the dialog offers switching engine, with a message that
			// depends on which one failed, and playback stops meanwhile. Otherwise playback ends
			// without the quit toast and the dialog points to wireless settings.
			if ((TtsController.this.isCloudAvailable())
					&& (TtsController.this.isLocalPlaying())) {
				CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
						TtsController.this.activity);
				builder.setTitle(R.string.hite_humoral);
				builder
						.setMessage(engine == TtsController.this.cloudPlayer ? R.string.iflytek_net_error1
								: R.string.iflytek_net_error2);
				builder.setPositiveButton(R.string.opt_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TtsController.this.retryPlayback();
							}
						});
				builder.setNegativeButton(R.string.opt_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TtsController.this.dismissMenu();

								TtsController.this.finishPlayback(false);
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						TtsController.this.dismissMenu();

						TtsController.this.finishPlayback(false);
					}
				});
				builder.show();
				TtsController.this.stopPlayback();
			} else {
				TtsController.this.dismissMenu();
				TtsController.this.finishPlayback(true);

				CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(
						TtsController.this.activity);
				builder.setTitle(R.string.hite_humoral);
				if (!TextUtils.isEmpty(error.getErrorDesc()))
					builder.setMessage(error.getErrorDesc());
				else {
					builder.setMessage(R.string.iflytek_net_error3);
				}
				builder.setPositiveButton(R.string.wireless_settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (TtsController.this.activity != null)
									PlayerUtils.openWirelessSettings(TtsController.this.activity);
							}
						});
				builder.setNegativeButton(R.string.opt_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		}

		@Override
		public void onParamsChanged(int percent, int startPos, int endPos, boolean flush) {
			updateProgress(percent, startPos, endPos, flush);
		}

		@Override
		public void onStarted() {
			TtsController.this.notifyPlaybackStopped();
			TtsController.this.readerView.setWaiting(false);
		}

		@Override
		public void onPaused() {
		}

		@Override
		public void onResumed() {
		}

		/**
		 * Only runState, the percent, chooses the position; startPos and endPos serve only the
		 * duplicate check.
		 */
		public synchronized void updateProgress(int runState, int startPos,
				int endPos, boolean notify) {
			if ((!notify) && (this.lastPosition == runState)
					&& (this.lastLength == startPos) && (this.lastOffset == endPos))
				return;
			// Skips while the view cannot scroll. The early returns leave the stored triple
			// unchanged, so the same values are tried again next time.
			if (!TtsController.this.readerView.canScroll())
				return;

			if (TtsController.this.isAutoPlaying()) {
				TtsController.this.notifyPlaybackStopped();
				TtsController.this.readerView.setWaiting(false);
			}

			int resultOffset = -1;
			TextOffsetIndex textIndex = TtsController.this.textIndex;
			if (textIndex != null)
				resultOffset = textIndex.getPositionForPercent(runState, false);
			if (resultOffset == -1)
				return;
			int resultIndex = -1;
			if (textIndex != null)
				resultIndex = textIndex.findSegmentIndex(resultOffset);
			if (resultIndex == -1)
				return;
			if (textIndex != null) {
				try {
					if (TtsController.this.readerView.setPlaybackPosition(
							textIndex.getSegmentStart(resultIndex),
							textIndex.getOffsetInSegment(resultOffset))) {
						// When setPlaybackPosition reports a move and isLineBelowTop holds, the
						// highlight is cleared and the page turned as in onError; otherwise the
						// view only redraws.
						if (TtsController.this.readerView.isLineBelowTop()) {
							TtsController.this.readerView.resetLineRange();
							TtsController.this.readerView.invalidate();

							if (ReadSettings.getInstance()
									.getPageTurningMode() == 0) {
								TtsController.this.readerView
										.tryScrollForward();
							} else {

								TtsController.this.readerView
										.handleBackPress(false);
							}
						} else {
							TtsController.this.readerView.invalidate();
						}
					}
				} catch (Exception e) {
					// Exceptions from the index or view are logged and dropped, and the triple is
					// still stored.
					Logger.debug(e);
				}
			}

			this.lastPosition = runState;
			this.lastLength = startPos;
			this.lastOffset = endPos;
		}

		public void resetProgress() {
			this.lastPosition = -1;
			this.lastLength = -1;
			this.lastOffset = -1;
		}
	}

	class SleepTimer extends CountDownTimer {
		private final long totalMillis;
		private final long intervalMillis;

		public SleepTimer(long totalMillis, long interval) {
			super(totalMillis, interval);
			this.totalMillis = totalMillis;
			this.intervalMillis = interval;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Skips ticks before one full interval has elapsed, since startSleepTimer already
			// showed the full duration.
			if (this.totalMillis - millisUntilFinished >= this.intervalMillis)
				TtsController.this.updateMenuTimer(millisUntilFinished);
		}

		@Override
		public void onFinish() {
			// On expiry the menu is removed from the window and playback is paused, or stopped in
			// auto-play mode.
			TtsController.this.refreshMenu();
			TtsController.this.togglePlayPause();
		}
	}
}
