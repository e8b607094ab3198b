/*
 * Defines the tab API: a TabBar keeps the tabs and one selection, a TabContainer hosts and wraps
 * their views, a TabViewFactory styles each view and a TabListener receives selection events.
 * create returns a DefaultTabBar bound to the given container. Package-private methods keep
 * renumbering and the selection plumbing inside this package, so outside code selects through
 * Tab.select, Tab.selectWithoutData or selectTab.
 */
package com.talvevik.android.support.tab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public abstract class TabBar<T> {

    /**
     * wrap decorates each tab before the bar stores it; removeTabView must return the view it
     * detached, because the bar recycles that view.
     */
    public interface TabContainer {
        Tab wrap(Tab tab);

        void addTab(Tab tab, int index);

        View removeTabView(Tab tab);

        View getTabView(Tab tab);
    }

    /**
     * Tabs may wrap one another; getBaseTab returns the innermost tab, which is the object the bar
     * compares selections by.
     */
    public static abstract class Tab {
        public abstract Tab getBaseTab();

        abstract void setIndex(int index);

        public abstract int getIndex();

        public abstract void setViewType(int type);

        public abstract int getViewType();

        public abstract void setEnabled(boolean enabled);

        public abstract boolean isEnabled();

        public abstract boolean isSelected();

        public abstract void setSelected(boolean selected);

        public abstract void updateSelectedState();

        public abstract void updateReselectedState();

        public abstract void selectWithoutData(boolean select);

        public abstract <T> void select(boolean select, T data);

        public abstract View createView(Context context);
    }

    public interface TabViewFactory {
        /**
         * view is a recycled view of the same view type, or null when none is available; the
         * returned view is what the tab shows.
         */
        View configureTabView(Context context, Tab tab, View view);

        void onTabSelectedView(Context context, Tab tab, View view);

        void onTabUnselectedView(Context context, Tab tab, View view);

        void onTabReselectedView(Context context, Tab tab, View view);
    }

    public interface TabListener<T> {
        void onTabSelected(Tab tab, boolean select, T data);

        void onTabUnselected(Tab tab, boolean select, T data);

        void onTabReselected(Tab tab, boolean select, T data);

        void onTabDisabled(Tab tab, boolean select, T data);
    }

    /**
     * DefaultTabBar calls onTabSelectedView for both selection and unselection, so this final
     * method derives the state from the tab: the view is marked selected only when its tab is both
     * enabled and selected. onTabUnselectedView runs when a tab is removed and clears the view's
     * state before the view is recycled.
     */
    public static abstract class TabViewAdapter implements TabViewFactory {

        @Override
        public final void onTabSelectedView(Context context, Tab tab, View view) {
            view.setSelected(tab.isEnabled() && tab.isSelected());
        }

        @Override
        public void onTabUnselectedView(Context context, Tab tab, View view) {
            view.setSelected(false);
        }

        @Override
        public void onTabReselectedView(Context context, Tab tab, View view) {
        }
    }

    /**
     * Turns each unselect/select pair into one switch event. Because the old tab is unselected
     * before the new one is selected, previousTab is the tab just left. It is null until some tab
     * has been unselected.
     */
    public static abstract class SimpleTabListener<T> implements TabListener<T> {

        private Tab previousTab;

        @Override
        public void onTabUnselected(@NonNull Tab tab, boolean select, @Nullable T data) {
            previousTab = tab;
        }

        @Override
        public void onTabSelected(@NonNull Tab tab, boolean select, @Nullable T data) {
            onTabSwitched(previousTab, tab, select, data);
        }

        public abstract void onTabSwitched(@Nullable Tab previousTab, @NonNull Tab currentTab, boolean select, @Nullable T data);
    }

    public TabBar(TabContainer tabContainer) {

    }

    /**
     * 设置tab外观
     *
     * @param factory
     */
    public abstract void setTabViewFactory(TabViewFactory factory);

    /**
     * 设置tab选择的监听器
     *
     * @param listener
     */
    public abstract void setTabListener(TabListener<T> listener);

    /**
     * similar {@code new Tab()}
     */
    public abstract Tab createTab();

    /**
     * 添加Tab，在末尾添加一个Tab
     *
     * @param tab
     */
    public abstract void addTab(Tab tab);

    public abstract int getTabCount();

    public abstract Tab getTab(int position);

    abstract View getTabView(Tab tab);

    public abstract int getSelectedIndex();

    abstract View createTabView(Context context, Tab tab);

    /**
     * 通知外观被选中
     *
     * @param tab
     */
    abstract void applySelectedState(Tab tab);

    /**
     * 通知外观被重新选中
     *
     * @param tab
     */
    abstract void applyReselectedState(Tab tab);

    /**
     * 改变tab选择（触发选择事件）
     *
     * @param data   通讯数据
     */
    abstract void changeSelection(Tab tab, boolean select, T data);

    /**
     * 通过position选择tab，并且通知外观
     *
     * @param position
     */
    public abstract void selectTab(int position, boolean select);

    /**
     * 通过position选择tab（携带通讯数据），并且通知外观
     *
     * @param position
     * @param data     通讯数据
     */
    public abstract void selectTab(int position, boolean select, T data);

    /**
     * 清除当前所有的tab，adapter，为destroy提供方法
     */
    public abstract void clear();

    public static <T> TabBar<T> create(TabContainer tabContainer) {
        return new DefaultTabBar<>(tabContainer);
    }
}
