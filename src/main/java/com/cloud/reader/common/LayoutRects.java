package com.cloud.reader.common;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.setting.ReadSettings;
import com.toutiao.reader.R;

/**
 * Where the page content sits inside the book box of page-turning mode 1: the left and right
 * fields are the widths of the book edge images that BookBoxPainter paints at the sides (the left
 * one differs in landscape), top and bottom are 0. The page is drawn shifted by left/top, and
 * touch and selection coordinates are shifted the same way. In the other modes there is no book
 * box and every field is 0.
 */
public class LayoutRects {

	private static Rect portrait;
	private static Rect landscape;

	/**
	 * A new Rect on every call, so callers may change it.
	 */
	public static synchronized Rect getContentRect() {
		if (ReadSettings.getInstance().getPageTurningMode() != 1) {
			return new Rect();
		}
		Resources res = ApplicationInit.appContext.getResources();
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (landscape == null) {
				landscape = bookBoxInsets(res, R.drawable.bookbox_hori_left);
			}
			return new Rect(landscape);
		}
		if (portrait == null) {
			portrait = bookBoxInsets(res, R.drawable.bookbox_left);
		}
		return new Rect(portrait);
	}

	private static Rect bookBoxInsets(Resources res, int leftEdge) {
		return new Rect(res.getDrawable(leftEdge).getIntrinsicWidth(), 0,
				res.getDrawable(R.drawable.bookbox_right).getIntrinsicWidth(), 0);
	}
}
