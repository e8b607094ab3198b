package com.obnoren.protocol.view;

/**
 * Base {@link ViewItem} whose enabled state is derived from its view type.
 */
public abstract class AbstractViewItem implements ViewItem {
    /** Items with view type 0 or 2 are never enabled. */
    @Override
    public boolean isEnabled() {
        // Read once, so both comparisons test the same value.
        final int viewType = this.getViewType();
        return viewType != 0
                && viewType != 2;
    }
}
