/*
 * Reports whether the target view can still scroll toward its top, which the refresh layout uses
 * to decide whether a pull may start. A missing target counts as valid only when it is non-null.
 */
package com.obnoren.support.v4.widget;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Implementation of {@link RefreshLayout.RefreshFilter}.
 */
public class DefaultRefreshFilter implements RefreshLayout.RefreshFilter {

    @Override
    public boolean isTargetValid(View target) {
        return target != null;
    }

    @Override
    public boolean canScrollUp(ViewGroup parent, View target) {
        int version = Build.VERSION.SDK_INT;
        // Without a target, report it as scrollable so no pull is started
        if (target == null) {
            return true;
        }
        // Before API 14, an AbsListView counts as scrolled when its first visible item is past
        // position 0 or that item's top sits above the top padding; an empty list reports false.
        if (version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (target instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) target;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                        || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
            } else {
                // Other old views also count as scrolled when getScrollY is above 0.
                return ViewCompat.canScrollVertically(target, -1) || target.getScrollY() > 0;
            }
        } else {
            // On API 14 and later, a direction of -1 asks only about upward scrolling.
            return ViewCompat.canScrollVertically(target, -1);
        }
    }

}
