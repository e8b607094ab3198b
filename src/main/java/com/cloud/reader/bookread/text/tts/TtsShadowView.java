/*
 * Touch overlay on VerticalSlideHandler that paints a shadow strip at the given TTS height and
 * forwards taps and vertical slides to a ShadowListener, sending nothing while no listener is set.
 */
package com.cloud.reader.bookread.text.tts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.cloud.reader.bookread.text.touch.VerticalSlideHandler;
import com.toutiao.reader.R;

public final class TtsShadowView extends VerticalSlideHandler {
	private final Context context;
	private ShadowListener listener;
	private boolean enabled = true;

	public TtsShadowView(Context context) {
		super(context);
		this.context = context;
	}

	public void setListener(ShadowListener listener) {
		this.listener = listener;
	}

	public void drawShadow(Canvas canvas, int ttsHeight) {
		int saveCount = canvas.save();
		canvas.translate(0.0F, 0.0F);
		canvas.getHeight();
		int right = canvas.getWidth();
		canvas.save();
		Drawable drawable = this.context.getResources().getDrawable(
				R.drawable.tts_shadow);
		Rect bounds = new Rect();
		bounds.left = 0;
		bounds.top = ttsHeight;
		bounds.right = right;
		// The strip runs the full canvas width from ttsHeight down by the drawable's intrinsic
		// height, e.g. 300 to 312 for a 12-pixel drawable.
		bounds.bottom = ttsHeight + drawable.getIntrinsicHeight();
		drawable.setBounds(bounds);
		drawable.draw(canvas);
		canvas.restore();
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void onClick() {
		if (this.listener != null)
			this.listener.onDismiss();
	}

	@Override
	public void onSlide(int state, float startY, float endY) {
		if ((!this.enabled) || (this.listener == null))
			return;

		// Positive when the finger moves up: start 500 and end 420 give 80.
		int deltaY = (int) (startY - endY);
		this.listener.onScroll(state, deltaY);
	}
}
