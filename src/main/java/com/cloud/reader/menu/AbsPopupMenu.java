/*
 * Shows a popup menu as a separate window that is added straight to the WindowManager, with this
 * object as that window's callback for key, touch and accessibility events. show() attaches the
 * decor view and calls beginShow, which runs the subclass's onShowStart and blocks dismissal for
 * 400 ms. dismiss() runs onDismissStart and removes the view 250 ms later through the Handler. The
 * fields showing, dismissEnabled and decorView carry the state between these steps. Key-up of Back
 * or Menu ends in dismiss().
 */
package com.cloud.reader.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.cloud.logging.Logger;
import com.cloud.reader.window.WindowFactory;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.toutiao.reader.R;

public abstract class AbsPopupMenu implements KeyEvent.Callback, Window.Callback,
		MenuListeners, MenuListeners.OnDismissListener {
	/**
	 * Slide animation length in ms; the show lock (DURATION_ANIM + 200 = 400 ms) and the removal
	 * delay (DURATION_ANIM + 50 = 250 ms) are derived from it.
	 */
	public static final int DURATION_ANIM = 200;
	/**
	 * Kept unwrapped only for the ROChapterActivity check in show(); all other lookups use
	 * themedContext.
	 */
	private final Context hostContext;
	private final Context themedContext;
	private final Window window;
	private final Handler handler;
	private final WindowManager windowManager;
	/**
	 * Set to this object in the constructor; removeFromWindow calls it after the view has been
	 * removed from the WindowManager.
	 */
	private MenuListeners.OnDismissListener dismissListener;
	/**
	 * When set, it receives every touch event in place of the window's own views.
	 */
	private MenuListeners.TouchDelegate touchDelegate;
	private Activity ownerActivity;
	/**
	 * Non-null only while the view is attached; removeFromWindow and onWindowAttributesChanged
	 * test it so they do nothing when detached.
	 */
	private View decorView;
	private boolean showing = false;
	/**
	 * False from the start of a show until 400 ms later, and from the start of a dismiss until the
	 * next show unlocks it; dismiss() is ignored while it is false.
	 */
	private boolean dismissEnabled = true;

	/**
	 * A themeId of 0 selects R.style.Theme_PopupMenu. The Handler binds to the calling thread's
	 * Looper, so construct this on a thread that has one; the delayed show and dismiss steps run
	 * there.
	 */
	public AbsPopupMenu(Context context, int themeId) {
		hostContext = context;
		themedContext = new ContextThemeWrapper(context, themeId == 0 ? R.style.Theme_PopupMenu
				: themeId);

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		window = WindowFactory.createWindow(themedContext);
		window.setCallback(this);
		window.setWindowManager(windowManager, null, null);
		window.setGravity(Gravity.CENTER);
		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);

		handler = new Handler();

		// Concrete subclasses must implement onDismiss, which runs after each removal unless
		// another listener replaces it.
		setOnDismissListener(this);
	}

	protected abstract void onDismissStart();

	protected abstract void onShowStart();

	public final Context getContext() {
		return themedContext;
	}

	public final Window getWindow() {
		return window;
	}

	protected final View findViewById(int id) {
		return window.findViewById(id);
	}

	protected final View findView(int id) {
		return findViewById(id);
	}

	protected final void setContentViewRes(int resId) {
		window.setContentView(resId);
	}

	public final void setOwnerActivity(Activity activity) {
		ownerActivity = activity;
	}

	public final Activity getOwnerActivity() {
		return ownerActivity;
	}

	public final void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public final void setTouchDelegate(MenuListeners.TouchDelegate delegate) {
		touchDelegate = delegate;
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * A second call while showing is a no-op, so the decor view is never added twice.
	 */
	public void show() {
		if (showing) {
			return;
		}

		decorView = window.getDecorView();

		// The navigation bar is left unchanged when the host is ROChapterActivity.
		if (!(hostContext instanceof ROChapterActivity)) {
			AppUtils.hideNavigationBarIfNeeded(decorView);
		}

		WindowManager.LayoutParams layoutParams = window.getAttributes();

		WindowManager.LayoutParams p;
		// If the forward-navigation bit is clear, a copy of the attributes gets that bit and
		// MATCH_PARENT in both dimensions, and the window's own attributes stay unchanged. If the
		// bit is already set, the attributes are passed as they are, with no size forcing.
		if ((layoutParams.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
			p = new WindowManager.LayoutParams();
			p.copyFrom(layoutParams);
			p.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
			p.width = LayoutParams.MATCH_PARENT;
			p.height = LayoutParams.MATCH_PARENT;
		} else {
			p = layoutParams;
		}

		windowManager.addView(decorView, p);
		// Set only after addView returns, so if addView throws, the menu stays not showing.
		showing = true;

		beginShow();
	}

	/**
	 * For example, a dismiss() 300 ms after show() is dropped, because the 400 ms lock is still
	 * active.
	 */
	public void dismiss() {
		if (dismissEnabled && isShowing()) {
			beginDismiss();
		}
	}

	/**
	 * Safe to reach twice, for example through dismiss and hideMenuWithoutAnimation, because the
	 * decorView check makes the second run a no-op.
	 */
	private void removeFromWindow() {
		if (decorView != null) {
			try {
				windowManager.removeView(decorView);
			} catch (Exception e) {
				Logger.debug(e);
			}
			decorView = null;
			window.closeAllPanels();

			if (dismissListener != null) {
				// The listener runs before showing is cleared, so isShowing() still returns true
				// inside onDismiss.
				dismissListener.onDismiss(this);
			}
			showing = false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The window's views see the key first. Keys they leave unhandled go through
		// KeyEvent.dispatch to this object's onKeyDown and onKeyUp, using the decor view's
		// dispatcher state so long-press tracking works.
		if (window.superDispatchKeyEvent(event)) {
			return true;
		}
		return event.dispatch(
				this,
				decorView != null ? decorView.getKeyDispatcherState() : null,
				this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchDelegate != null) {
			return touchDelegate.dispatchTouchEvent(ev);
		}
		return window.superDispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return window.superDispatchTrackballEvent(ev);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// The full-screen flag comes from the window's own attributes, not from the params copy
		// that show() may pass to addView.
		event.setClassName(getClass().getName());
		event.setPackageName(getContext().getPackageName());

		LayoutParams params = getWindow().getAttributes();
		boolean isFullScreen = (params.width == LayoutParams.MATCH_PARENT) && (params.height == LayoutParams.MATCH_PARENT); // ViewGroup.LayoutParams.MATCH_PARENT
		event.setFullScreen(isFullScreen);

		return false;
	}

	/**
	 * Panel and options-menu callbacks are not supported: each returns null or false.
	 */
	@Override
	public View onCreatePanelView(int featureId) {
		return null;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	public void onWindowAttributesChanged(LayoutParams attrs) {
		if (decorView != null) {
			windowManager.updateViewLayout(decorView, attrs);
		}
	}

	@Override
	public void onContentChanged() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void onAttachedToWindow() {
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public void onDetachedFromWindow() {
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return null;
	}

	@Override
	@SuppressLint("NewApi")
	public void onActionModeStarted(ActionMode mode) {
	}

	@Override
	@SuppressLint("NewApi")
	public void onActionModeFinished(ActionMode mode) {
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	@Nullable
	public ActionMode onWindowStartingActionMode(
			ActionMode.Callback callback, int type) {
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Tracking Menu and Back here makes event.isTracking() true in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu and Back both go to onBackPressed; a canceled or untracked key-up is ignored.
		if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
				&& event.isTracking()
				&& !event.isCanceled()) {
			onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * Subclasses may override this; by default it runs the animated dismiss, which follows the
	 * dismiss lock.
	 */
	public void onBackPressed() {
		dismiss();
	}

	/**
	 * Removes the view after 50 ms without calling onDismissStart and without checking
	 * dismissEnabled or showing.
	 */
	public void hideMenuWithoutAnimation() {
		postDelayedRun(new RemoveViewRunnable(), 50);
	}

	private void beginShow() {
		dismissEnabled = false;
		onShowStart();
		// The unlock runs 400 ms after the show starts, giving the 200 ms enter animation time to
		// finish.
		postDelayedRun(new EnableDismissRunnable(), DURATION_ANIM + 200);
	}

	private void beginDismiss() {
		dismissEnabled = false;
		onDismissStart();
		// The removal waits 250 ms, so the 200 ms exit animation plays before the view leaves the
		// window. dismissEnabled stays false, so repeated dismiss calls are ignored.
		postDelayedRun(new RemoveViewRunnable(), DURATION_ANIM + 50);
	}

	/**
	 * Inner class so it can change the outer dismissEnabled on the Handler's thread.
	 */
	class EnableDismissRunnable implements Runnable {
		@Override
		public void run() {
			dismissEnabled = true;
		}
	}

	class RemoveViewRunnable implements Runnable {
		@Override
		public void run() {
			removeFromWindow();
		}
	}

	/**
	 * Cancels only the same Runnable instance that was posted.
	 */
	protected final void removeCallbacks(Runnable runnable) {
		handler.removeCallbacks(runnable);
	}

	protected final void postDelayedRun(Runnable runnable, long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

	protected final Animation slideFromTop() {
		// The Y offset goes from -1.0 (one full own height above) to 0; fillAfter is false, so the
		// view returns to its layout position after the animation.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		animation.setInterpolator(accelerateInterpolator());
		animation.setDuration(DURATION_ANIM);
		animation.setFillAfter(false);
		return animation;
	}

	protected final Animation slideToTop() {
		// The Y offset goes from 0 to -1.0, ending one own height above its resting place.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f);
		animation.setInterpolator(accelerateInterpolator());
		animation.setDuration(DURATION_ANIM);
		animation.setFillAfter(false);
		return animation;
	}

	protected final Animation slideFromBottom() {
		// The Y offset goes from 1.0 (one own height below) to 0.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		animation.setInterpolator(accelerateInterpolator());
		animation.setDuration(DURATION_ANIM);
		animation.setFillAfter(false);
		return animation;
	}

	protected final Animation slideToBottom() {
		// The Y offset goes from 0 to 1.0, ending one own height below.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		animation.setInterpolator(accelerateInterpolator());
		animation.setDuration(DURATION_ANIM);
		animation.setFillAfter(false);
		return animation;
	}

	/**
	 * Returns a new AccelerateDecelerateInterpolator on each call, so slides ease both in and out.
	 */
	protected final Interpolator accelerateInterpolator() {
		return new AccelerateDecelerateInterpolator();
	}

}
