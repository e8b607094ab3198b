package com.obnoren.support.v4.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * The header of a {@link RefreshLayout}: it adds its own view to the layout (above the top edge)
 * and follows the pull through the states and the offset the layout reports.
 */
public abstract class RefreshWizard {

    public RefreshWizard(RefreshLayout refreshLayout) {
    }

    /**
     * 0 idle, 1 pulling, 2 releasing (the pull has passed the refresh height), 3 refreshing.
     */
    public abstract void setState(int state);

    /**
     * How far the content is pulled down, in pixels.
     */
    public abstract void onOffsetChanged(int offset);

    /**
     * Measures a view that is not attached yet: its own height if it has a fixed one, else as high
     * as its content wants.
     */
    protected void measureView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int heightSpec = params.height > 0
                ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
    }

}
