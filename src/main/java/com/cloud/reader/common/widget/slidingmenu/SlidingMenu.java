/*
 * Slides a content view sideways over a menu view that lies beneath it. ViewDragHelper handles
 * both finger drags and animated settles. Both paths record the slide in mContentOffset, which
 * always counts positive toward the open side, and direction() turns it into a signed left
 * coordinate. onLayout places the menu and the content from that offset. updateOpened changes the
 * opened flags and calls the listener once the offset rests at the full menu width or at zero.
 * setContent must be called before showMenu or showContent can do anything.
 */
package com.cloud.reader.common.widget.slidingmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑菜单：菜单在内容下面，拖动或调用 showMenu/showContent 时内容横向滑开，露出菜单。
 * mode 0 菜单在左边，1 在右边；触摸模式 1 为全屏可拖动，0 只在边缘可拖动。
 */
public class SlidingMenu extends FrameLayout {

	public interface OnMenuListener {
		void onMenuOpened();

		void onMenuClosed();
	}

	public interface MenuFilter {
		boolean isMenuEnabled();
	}

	private static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	private int mMode;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mTouchModeBehind = TOUCHMODE_FULLSCREEN;
	/**
	 * Width of content left visible when the menu is open; menuWidth subtracts it from the view
	 * width.
	 */
	private int mBehindOffset;
	private Drawable mShadow;
	private int mShadowWidth;
	private OnMenuListener mOnMenuListener;
	private MenuFilter mMenuFilter;
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final ViewDragHelper mDragger;
	private final Rect mRect = new Rect();
	/**
	 * Distance the content has slid, positive for either side. In mode 1, a content left of -300
	 * is stored as 300.
	 */
	private int mContentOffset;
	/**
	 * Set as soon as opening is requested or a release heads toward open, while mMenuOpened waits
	 * until the content comes to rest fully open.
	 */
	private boolean mMenuShowing;
	private boolean mMenuOpened;
	/**
	 * Decided on ACTION_DOWN and kept for every later event of the same gesture.
	 */
	private boolean mGestureIgnored;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragger = ViewDragHelper.create(this, 1f, new DragCallback());
		// Both edges are tracked so tryCaptureView can test whichever edge the current mode uses.
		mDragger.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT | ViewDragHelper.EDGE_RIGHT);
	}

	public void setMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		mTouchModeBehind = mode;
	}

	public void setLeftBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setOnMenuListener(OnMenuListener listener) {
		mOnMenuListener = listener;
	}

	public void setMenuFilter(MenuFilter filter) {
		mMenuFilter = filter;
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(content);
	}

	public View getContent() {
		return mContent;
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		// Index 0 puts the menu first among the children, so the content is drawn over it.
		addView(menu, 0);
	}

	public void addIgnoredView(View view) {
		if (!mIgnoredViews.contains(view)) {
			mIgnoredViews.add(view);
		}
	}

	/** 菜单正在显示或正在打开 */
	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** 菜单已完全打开 */
	public boolean isMenuOpened() {
		return mMenuOpened;
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		slideTo(menuWidth(), animate);
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		slideTo(0, animate);
	}

	private int menuWidth() {
		// Example: width 1080 with offset 200 gives an 880 px menu. An offset wider than the view
		// gives 0.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private int direction() {
		// In mode 1 the menu is on the right, so the content moves left, to negative x.
		return mMode == 1 ? -1 : 1;
	}

	private void slideTo(int offset, boolean animate) {
		if (mContent == null) {
			return;
		}
		// smoothSlideViewTo returns true while there is distance to cover; computeScroll then
		// advances it each frame, and updateOpened runs when the helper goes idle. Before the
		// first layout the width is 0, so the content jumps instead.
		if (animate && getWidth() > 0 && mDragger.smoothSlideViewTo(mContent, offset * direction(), mContent.getTop())) {
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			// Stops any settle in progress so it cannot move the content away from the jump
			// target.
			mDragger.abort();
			mContentOffset = offset;
			requestLayout();
			updateOpened(offset);
		}
	}

	private void updateOpened(int offset) {
		// The offset != 0 test keeps a zero menu width from counting as both opened and closed.
		boolean opened = offset != 0 && offset >= menuWidth();
		boolean closed = offset == 0;
		if (opened && !mMenuOpened) {
			mMenuOpened = true;
			mMenuShowing = true;
			if (mOnMenuListener != null) {
				mOnMenuListener.onMenuOpened();
			}
		} else if (closed && mMenuOpened) {
			mMenuOpened = false;
			mMenuShowing = false;
			if (mOnMenuListener != null) {
				mOnMenuListener.onMenuClosed();
			}
		}
	}

	private boolean isMenuEnabled() {
		// A showing menu stays draggable even when the filter refuses, so it can still be closed.
		return mMenuShowing || mMenuFilter == null || mMenuFilter.isMenuEnabled();
	}

	private boolean isInIgnoredView(MotionEvent ev) {
		for (View view : mIgnoredViews) {
			// Raw screen coordinates are compared with each view's global rectangle.
			if (view.isShown() && view.getGlobalVisibleRect(mRect) && mRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	private boolean isOnContent(float x) {
		return mContent != null && x >= mContent.getLeft() && x < mContent.getRight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mGestureIgnored = isInIgnoredView(ev) || !isMenuEnabled();
		}
		if (mGestureIgnored) {
			return false;
		}
		// When the menu is fully open, a down on the content is taken at once and passed to the
		// helper, so a tap or drag there acts on the content.
		if (mMenuOpened && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnContent(ev.getX())) {
			mDragger.processTouchEvent(ev);
			return true;
		}
		return mDragger.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mGestureIgnored) {
			return false;
		}
		mDragger.processTouchEvent(ev);
		// The content is closed only if the helper is idle after the finger lifts, so a release
		// that is still settling is not overridden.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mMenuOpened && mDragger.getViewDragState() == ViewDragHelper.STATE_IDLE
				&& isOnContent(ev.getX())) {
			showContent(true);
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mDragger.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int menuWidth = menuWidth();
		if (mMenu != null) {
			int menuLeft = mMode == 1 ? width - menuWidth : 0;
			mMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			mMenu.layout(menuLeft, 0, menuLeft + menuWidth, height);
		}
		if (mContent != null) {
			// While the menu shows and nothing is moving, a new layout snaps the content to the
			// current menu width.
			if (mMenuShowing && mDragger.getViewDragState() == ViewDragHelper.STATE_IDLE) {
				mContentOffset = menuWidth;
			}
			// min clamps an offset left over from a wider layout to the current menu width.
			int contentLeft = Math.min(mContentOffset, menuWidth) * direction();
			mContent.layout(contentLeft, 0, contentLeft + width, height);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The shadow is drawn against the edge that faces the menu: just left of the content in
		// mode 0, just right of it in mode 1.
		if (mShadow != null && mContent != null && mContent.getLeft() != 0) {
			int edge = mMode == 1 ? mContent.getRight() : mContent.getLeft() - mShadowWidth;
			mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			mShadow.draw(canvas);
		}
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			if (child != mContent || !isMenuEnabled()) {
				return false;
			}
			int touchMode = mMenuOpened ? mTouchModeBehind : mTouchModeAbove;
			// A drag may start anywhere in full-screen mode or when the menu is open; otherwise it
			// must start at the menu side's edge.
			return touchMode == TOUCHMODE_FULLSCREEN || mMenuOpened || mDragger.isEdgeTouched(mMode == 1 ? ViewDragHelper.EDGE_RIGHT : ViewDragHelper.EDGE_LEFT);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return menuWidth();
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Example: mode 1, menu 880, left -1000 gives offset 1000, clamped to 880, returned as
			// -880. A left of +50 clamps to 0.
			int offset = Math.max(0, Math.min(left * direction(), menuWidth()));
			return offset * direction();
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			mContentOffset = left * direction();
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			float velocity = xvel * direction();
			// A fling toward open opens and any fling back closes. Without velocity, the position
			// decides: with an 880 menu, offset 500 > 440 opens.
			boolean open = velocity > 0 || (velocity == 0 && mContentOffset > menuWidth() / 2);
			mMenuShowing = open;
			mDragger.settleCapturedViewAt(open ? menuWidth() * direction() : 0, releasedChild.getTop());
			invalidate();
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (state == ViewDragHelper.STATE_IDLE) {
				// Opened and closed are decided only once the motion has fully stopped.
				updateOpened(mContentOffset);
			}
		}
	}
}
