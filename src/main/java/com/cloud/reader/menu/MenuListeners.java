/*
 * Callback types for popup menus: dismissal notice and touch interception.
 */
package com.cloud.reader.menu;

import android.view.MotionEvent;

public interface MenuListeners {

	interface OnDismissListener {
		/**
		 * AbsPopupMenu passes itself as the menu argument.
		 */
		void onDismiss(MenuListeners menu);
	}

	interface TouchDelegate {
		/**
		 * Returning its result is the final answer for the touch event.
		 */
		boolean dispatchTouchEvent(MotionEvent ev);
	}

}
