/*
 * Holds the plain state of one tab in a DefaultTabBar: its position index, view type, enabled and
 * selected flags. Anything that needs views or listeners goes back to the owning bar with this
 * object as the argument, so the bar sees this base tab even when a caller holds a wrapper around
 * it. Selection flows from select or selectWithoutData into the bar's changeSelection, which then
 * calls setSelected and updateSelectedState back here.
 */
package com.talvevik.android.support.tab;

import android.content.Context;
import android.view.View;

class DefaultTab extends TabBar.Tab {

    private DefaultTabBar tabBar;

    // 在tabs中的位置索引
    private int index;
    // view类型
    private int viewType = 0;
    // 是否可用
    private boolean enabled = true;
    // 是否被选中
    private boolean selected = false;

    DefaultTab(DefaultTabBar tabBar) {
        this.tabBar = tabBar;
    }

    @Override
    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Ends the unwrapping chain: wrappers forward getBaseTab until the call reaches this object,
     * which returns itself.
     */
    @Override
    public TabBar.Tab getBaseTab() {
        return this;
    }

    @Override
    public View createView(Context context) {
        return tabBar.createTabView(context, this);
    }

    @Override
    public void updateSelectedState() {
        tabBar.applySelectedState(this);
    }

    @Override
    public void updateReselectedState() {
        tabBar.applyReselectedState(this);
    }

    @Override
    public void selectWithoutData(boolean select) {
        if (tabBar != null) {
            tabBar.changeSelection(this, select, null);
        }
    }

    @Override
    public <T> void select(boolean select, T data) {
        if (tabBar != null) {
            tabBar.changeSelection(this, select, data);
        }
    }
}
