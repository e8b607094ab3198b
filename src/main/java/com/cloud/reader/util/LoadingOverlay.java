/*
 * Shows a full-screen loading view as its own application window, added through WindowManager over
 * the current screen. runWithLoading shows it, runs the task on a new thread, then posts to a
 * handler that hides it on the thread that called runWithLoading. The chained setters choose
 * window flags and back-key handling before showLoading. hideLoading removes the view and resets
 * the alternate-layout and cancelable choices, so these apply to one showing only. showLoading and
 * hideLoading serialize on the WindowManager instance.
 */
package com.cloud.reader.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.cloud.logging.Logger;
import com.cloud.reader.common.ActivityStack;
import com.toutiao.reader.R;

/**
 * 使用悬浮窗的方式显示loading
 */
public class LoadingOverlay {
	private Context context;
	private WindowManager windowManager;
	private View loadingView;
	/**
	 * Created by the first runWithLoading on the calling thread's looper; every message it
	 * receives hides the overlay.
	 */
	private Handler handler;
	private boolean useDefaultY;
	private boolean alternateLayout;
	private boolean cancelable;
	
	/**
	 * 创建一个新的loading 浮动层
	 */
	public LoadingOverlay(Context context) {
		this.context = context;
		useDefaultY = true;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 使用loading进度条包装一个任务
	 */
	public void runWithLoading(final Runnable task) {
		if (task != null) {
			if (handler == null) {
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						hideLoading();
					}
				};
			}
			showLoading(0);
			new Thread() {
				@Override
				public void run() {
					// Drops any hide still queued from an earlier task on this overlay, so it
					// cannot close the view just shown.
					handler.removeMessages(0);
					try {
						task.run();
					} catch (Throwable e) {
						Logger.error(e);
					}
					// Sent even when the task throws, because the catch above takes every
					// Throwable.
					handler.sendEmptyMessage(0);
				}
			}.start();
		}
	}

	public void showLoading(int timedelayMillis) {
		// 如果程序未运行在前台，则不显示LOADING
		if (!ActivityStack.isAppInForeground()) {
			return;
		}
		try {
			synchronized (windowManager) {
				int y = 0;
				// When true, the window stays touchable and focusable and so blocks input beneath
				// it; when false, NOT_TOUCHABLE and NOT_FOCUSABLE let touches pass through.
				if (useDefaultY) {
					y |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				} else {
					y |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				}
				// The view is inflated once and reused until hideLoading clears it. A second call
				// while it is attached makes addView fail, and the outer catch logs that failure.
				if (loadingView == null) {
					loadingView = LayoutInflater.from(context).inflate(
							R.layout.multiple_refresh_loading, null);
					loadingView.findViewById(R.id.loading_logo).setVisibility(
							View.GONE);
					loadingView.findViewById(R.id.tips).setVisibility(View.GONE);
					if (cancelable) {
						// A cancelable overlay closes on the back key.
						loadingView.setFocusableInTouchMode(true);
						loadingView.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
									hideLoading();
								}
								return keyCode == KeyEvent.KEYCODE_BACK;
							}
						});
					}
					
				}
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION, y, PixelFormat.TRANSLUCENT);
				WindowManager.LayoutParams paramsForAlternate = params;
				
				// Replaces the flags chosen above with NOT_TOUCH_MODAL and NOT_FOCUSABLE.
				if (alternateLayout) {
					paramsForAlternate = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				}
				
				AppUtils.hideNavigationBarIfNeeded(loadingView);
				loadingView.setVisibility(View.VISIBLE);
				windowManager.addView(loadingView, paramsForAlternate);
			}

		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	public void hideLoading() {
		try {
			synchronized (windowManager) {
				if (loadingView != null) {
					try {
						loadingView.setVisibility(View.INVISIBLE);
						windowManager.removeView(loadingView);
					} catch (Exception e) {
						Logger.debug(e);
					}
					// Cleared even when removeView failed, so the next show inflates a fresh view.
					loadingView = null;
				}
				// Because of this reset, setAlternateLayout and setCancelable must be called again
				// before each show.
				alternateLayout = false;
				cancelable = false;
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	public LoadingOverlay setUseDefaultY(boolean useDefaultY) {
		this.useDefaultY = useDefaultY;
		return this;
	}

	public LoadingOverlay setAlternateLayout(boolean alternateLayout) {
		this.alternateLayout = alternateLayout;
		return this;
	}
	
	public LoadingOverlay setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	/**
	 * True only while the view is attached to a window and visible.
	 */
	public boolean isShowing() {
		return loadingView != null && loadingView.getParent() != null && loadingView.getVisibility() == View.VISIBLE;
	}
}
