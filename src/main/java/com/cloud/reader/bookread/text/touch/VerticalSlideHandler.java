/*
 * Turns a vertical drag into onSlide calls carrying the masked action, the current Y and the
 * previous Y. shouldIntercept tracks the first pointer from ACTION_DOWN and claims the gesture
 * once it moves more than the touch slop from where it went down; the base class then sends the
 * rest to onTouchEvent, which reports each move, up and cancel. When the tracked pointer lifts,
 * tracking moves to another pointer.
 */
package com.cloud.reader.bookread.text.touch;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class VerticalSlideHandler extends TouchGestureHandler {

	private float		lastY;
	private float		prevY;
	private int			pointerId;

	/**
	 * Device-scaled slop from ViewConfiguration; smaller movements leave the gesture a click.
	 */
	private final int	touchSlop;

	public VerticalSlideHandler(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected final boolean shouldIntercept(MotionEvent event) {
		final int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			pointerId = MotionEvent.INVALID_POINTER_ID;
			lastY = 0;
			prevY = 0;
			pointerId = MotionEventCompat.getPointerId(event, 0);
			lastY = MotionEventCompat.getY(event, 0);
			prevY = lastY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pointerId != MotionEvent.INVALID_POINTER_ID) {
				final int index = MotionEventCompat.findPointerIndex(event, pointerId);
				if (index >= 0) {
					// Example: slop 16 and down at y=100: a move to 110 stays a click, a move to
					// 118 (delta 18) intercepts.
					final float delta = Math.abs(MotionEventCompat.getY(event, index) - lastY);
					if (delta > touchSlop) {
						return true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			handlePointerUp(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return super.shouldIntercept(event);
	}

	@Override
	protected final boolean onTouchEvent(MotionEvent event) {
		final int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// No movement yet, so both Y values are 0.
			onSlide(MotionEventCompat.getActionMasked(event), 0, 0);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pointerId != MotionEvent.INVALID_POINTER_ID) {
				final int index = MotionEventCompat.findPointerIndex(event, pointerId);
				if (index >= 0) {
					final float pY = prevY;
					final float cY = MotionEventCompat.getY(event, index);
					onSlide(MotionEventCompat.getActionMasked(event), cY, pY);
					// Stored after the callback, so each onSlide gets the Y of the previous
					// reported event; the first move compares against the down point.
					prevY = cY;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			handlePointerUp(event);
			break;
		}
		return super.onTouchEvent(event);
	}

	// Switches tracking to the other pointer when the tracked one is lifted.
	private void handlePointerUp(MotionEvent event) {
		final int pointerIndex = MotionEventCompat.getActionIndex(event);
		final int upPointerId = MotionEventCompat.getPointerId(event, pointerIndex);
		if (upPointerId == pointerId) {
			// Takes index 1 if the lifted pointer was index 0, else index 0; both Y values restart
			// there so the switch doesn't produce a jump.
			final int index = pointerIndex == 0 ? 1 : 0;
			pointerId = MotionEventCompat.getPointerId(event, index);
			lastY = MotionEventCompat.getY(event, index);
			prevY = lastY;
		}
	}
}
