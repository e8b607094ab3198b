/*
 * A LinearLayout whose setSelected has an empty body, so setSelected calls, including those a
 * parent group passes down to its children, leave its selected flag unchanged.
 */
package com.cloud.reader.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SlideMenuLinearLayout extends LinearLayout {
	
	public SlideMenuLinearLayout(Context context) {
		super(context);
	}

	public SlideMenuLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The selected state is ignored.
	@Override
	public void setSelected(boolean selected) {
	}
}
