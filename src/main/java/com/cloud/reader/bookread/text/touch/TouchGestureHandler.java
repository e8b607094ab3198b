/*
 * Routes each touch event of a gesture through a subclass. Until shouldIntercept returns true,
 * only ACTION_DOWN reaches onTouchEvent; from that event on the handler is inactive and every
 * event goes to onTouchEvent. At up or cancel, a gesture never intercepted fires onClick, while an
 * intercepted one just restores active for the next gesture.
 */
package com.cloud.reader.bookread.text.touch;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

public abstract class TouchGestureHandler {

	private boolean			active		= true;
	
	protected boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	public abstract void onSlide(int type, float cY, float pY);

	public abstract void onClick();

	protected boolean shouldIntercept(MotionEvent event) {
		return false;
	}

	public final boolean handleTouch(MotionEvent event) {
		boolean handled = false;
		final int maskedAction = MotionEventCompat.getActionMasked(event);
		if (shouldIntercept(event) || !active) {
			active = false;
			handled = onTouchEvent(event);
		} else {
			switch (maskedAction) {
			case MotionEvent.ACTION_DOWN:
				handled = onTouchEvent(event);
				break;
			}
		}
		final boolean checkClick = maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_CANCEL;
		if (checkClick) {
			if (active) {
				onClick();
			} else {
				active = true;
			}
		}
		// Reports every event as consumed, whatever onTouchEvent returned.
		return true;
	}
}
