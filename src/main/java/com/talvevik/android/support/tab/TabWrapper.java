/*
 * A decorator for tabs: each call is forwarded unchanged to the wrapped tab, so subclasses
 * override only the methods they extend and call super for the rest. Since the state calls pass
 * straight through, a wrapper reports the same index, flags and view type as the tab inside it.
 * ThumbTabStrip extends it to scroll after a selection.
 */
package com.talvevik.android.support.tab;

import android.content.Context;
import android.view.View;

public class TabWrapper extends TabBar.Tab {

    private TabBar.Tab wrapped;

    public TabWrapper(TabBar.Tab wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    void setIndex(int index) {
        wrapped.setIndex(index);
    }

    @Override
    public int getIndex() {
        return wrapped.getIndex();
    }

    @Override
    public void setViewType(int viewType) {
        wrapped.setViewType(viewType);
    }

    @Override
    public int getViewType() {
        return wrapped.getViewType();
    }

    @Override
    public void setEnabled(boolean enabled) {
        wrapped.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return wrapped.isEnabled();
    }

    @Override
    public boolean isSelected() {
        return wrapped.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        wrapped.setSelected(selected);
    }

    /**
     * Returns the wrapped tab's base rather than this wrapper, so the bar's identity checks see
     * the same object whichever layer a caller holds.
     */
    @Override
    public TabBar.Tab getBaseTab() {
        return wrapped.getBaseTab();
    }

    @Override
    public View createView(Context context) {
        return wrapped.createView(context);
    }

    @Override
    public void updateSelectedState() {
        wrapped.updateSelectedState();
    }

    @Override
    public void updateReselectedState() {
        wrapped.updateReselectedState();
    }

    @Override
    public void selectWithoutData(boolean select) {
        wrapped.selectWithoutData(select);
    }

    @Override
    public <T> void select(boolean select, T data) {
        wrapped.select(select, data);
    }
}
