package com.cloud.reader.bookread.text.layout2;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Serializable rectangle used for coloured areas of a text page.
 */
public class PageRect extends RectF implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Same coordinates as RectF. This subclass only adds Serializable.
	 */
	public PageRect(float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
	}

}
