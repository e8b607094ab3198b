/*
 * Reads the theme's controlBackground drawable and also captures the drawable it shows when
 * pressed, using the normal drawable as the pressed one when no pressed state applies.
 */
package com.cloud.reader.common.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.toutiao.reader.R;

import java.util.Arrays;

public class ControlBackgroundDrawables {

	private final static int[] ATTRS= { R.attr.controlBackground };
	static {
		// Sorted because the constructor finds the attribute's index with binarySearch, which
		// needs a sorted array.
		Arrays.sort( ATTRS );
	}
	private final static int[] EMPTY_STATE = {};
	private final static int[] PRESSED_STATE = { android.R.attr.state_pressed };
	private Drawable normalDrawable;
	private Drawable currentDrawable;
	
	public ControlBackgroundDrawables( Context context )
	{
		TypedArray attribs= context.obtainStyledAttributes( ATTRS );
		normalDrawable = attribs.getDrawable( Arrays.binarySearch( ATTRS, R.attr.controlBackground ) );
		attribs.recycle();
		if( normalDrawable instanceof StateListDrawable ) {
			StateListDrawable stateListDrawable = (StateListDrawable) normalDrawable;
			// setState returns true only when the drawable changed. getCurrent then yields the
			// pressed child, and the state is reset to empty so the normal drawable is not left
			// pressed.
			if( stateListDrawable.setState( PRESSED_STATE ) ) {
				currentDrawable = stateListDrawable.getCurrent();
				stateListDrawable.setState( EMPTY_STATE );
			}
		}
		if( currentDrawable == null ) {
			currentDrawable = normalDrawable;
		}
	}
	public Drawable getNormalDrawable()
	{
		return normalDrawable;
	}
	public Drawable getCurrentDrawable()
	{
		return currentDrawable;
	}
}
