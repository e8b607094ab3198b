/*
 * Keeps the ordered list of tabs and the single current selection for one tab container, and
 * drives the view factory and listener when that selection changes. The container wraps each tab
 * before it is stored, so the list holds wrappers, while selectedTab holds the base tab that
 * DefaultTab passes into changeSelection. Views of removed tabs are parked in a ViewRecycler by
 * view type and offered to the factory when the next tab of that type builds its view. A view
 * factory must be set before any tab view is created.
 */
package com.talvevik.android.support.tab;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DefaultTabBar<T> extends TabBar<T> {

    private TabContainer tabContainer;
    /**
     * Each entry's index equals its list position; insertTabInternal and removeTab renumber the
     * entries after every change.
     */
    private final ArrayList<Tab> tabs = new ArrayList<>();

    private final ViewRecycler viewRecycler = new ViewRecycler();

    /**
     * Null when nothing is selected; changeSelection compares it by identity, so it must be the
     * same base tab object that the tabs pass in.
     */
    private Tab selectedTab;

    private TabViewFactory tabViewFactory;
    private TabListener<T> tabListener;

    DefaultTabBar(TabContainer tabContainer) {
        super(tabContainer);
        this.tabContainer = tabContainer;
    }

    @Override
    public void setTabViewFactory(TabViewFactory factory) {
        this.tabViewFactory = factory;
    }

    @Override
    public void setTabListener(TabListener<T> listener) {
        this.tabListener = listener;
    }

    @Override
    public Tab createTab() {
        return new DefaultTab(this);
    }

    @Override
    public void addTab(Tab tab) {
        insertTab(tab, tabs.size());
    }

    /**
     * A null tab is ignored; index must lie between 0 and the tab count inclusive, as
     * ArrayList.add requires.
     */
    public void insertTab(Tab tab, int index) {
        if (tab != null) {
            Tab wrapped = tabContainer.wrap(tab);
            insertTabInternal(wrapped, index);
            tabContainer.addTab(wrapped, index);
        }
    }

    /**
     * Example: inserting X at 1 into [A, B, C] gives [A, X, B, C]; X gets index 1 and the loop
     * moves B to 2 and C to 3.
     */
    private void insertTabInternal(Tab tab, int position) {
        tab.setIndex(position);
        tabs.add(position, tab);
        final int tabCount = tabs.size();
        for (int i = position + 1; i < tabCount; i++) {
            tabs.get(i).setIndex(i);
        }
    }

    /**
     * The position comes from the tab's own index, so either a wrapper or its base tab can be
     * passed, since wrappers forward getIndex. The view is reset through onTabUnselectedView
     * before it goes into the recycler.
     */
    public void removeTab(Tab tab, boolean select) {
        int position = tab.getIndex();
        int selectedPosition = selectedTab != null ? selectedTab.getIndex() : -1;
        Tab removed = tabs.remove(position);
        View tabView = tabContainer.removeTabView(removed);
        tabViewFactory.onTabUnselectedView(tabView.getContext(), removed, tabView);
        viewRecycler.recycleView(removed.getViewType(), tabView);
        final int tabCount = tabs.size();
        for (int i = position; i < tabCount; i++) {
            tabs.get(i).setIndex(i);
        }
        // A removed tab stays selected no more: its view is gone.
        if (selectedPosition == position) {
            selectedTab = null;
        }
        // A replacement is chosen only when asked for, and only if the removed tab was both
        // selected and enabled. tabCount is the size after removal, so removing the selected last
        // tab of three (position 2, tabCount 2) moves to position 1. If that tab is disabled, the
        // nearest enabled tab below it wins, then the nearest one above; if none is enabled, no
        // tab ends up selected.
        if (select && selectedPosition == position && removed.isEnabled()) {
            if (!tabs.isEmpty()) {
                int newPosition = position >= tabCount ? position - 1 : position;
                Tab newTab = null;
                if (!tabs.get(newPosition).isEnabled()) {
                    for (int i = newPosition - 1; i >= 0; i--) {
                        if (!tabs.get(i).isEnabled()) continue;
                        newTab = tabs.get(i);
                        break;
                    }
                    if (newTab == null) {
                        for (int i = newPosition + 1; i < tabCount; i++) {
                            if (!tabs.get(i).isEnabled()) continue;
                            newTab = tabs.get(i);
                            break;
                        }
                    }
                } else {
                    newTab = tabs.get(newPosition);
                }
                changeSelection(newTab != null ? newTab.getBaseTab() : null, false, null);
            } else {
                changeSelection(null, false, null);
            }
        }
    }

    public void removeAllTabs() {
        // Iterates over a copy because removeTab shrinks the field list on each call.
        ArrayList<Tab> tabs = new ArrayList<>(this.tabs);
        for (Tab tab : tabs) {
            removeTab(tab, false);
        }
        tabs.clear();
    }

    @Override
    public int getTabCount() {
        return tabs.size();
    }

    @Override
    public Tab getTab(int position) {
        int tabCount = tabs.size();
        return position > -1 && position < tabCount ? tabs.get(position) : null;
    }

    @Override
    View getTabView(Tab tab) {
        return tabContainer.getTabView(tab);
    }

    @Override
    public int getSelectedIndex() {
        return selectedTab != null ? selectedTab.getIndex() : -1;
    }

    private void checkTabViewFactory() {
        if (tabViewFactory == null) {
            throw new IllegalArgumentException("TabBar#setTabFactory(TabFactory factory)");
        }
    }

    @Override
    View createTabView(Context context, Tab tab) {
        checkTabViewFactory();
        // Null when no view of this type has been recycled; in that case the factory has to build
        // a new one.
        View cachedView = viewRecycler.obtainView(tab.getViewType());
        return tabViewFactory.configureTabView(context, tab, cachedView);
    }

    @Override
    void applySelectedState(Tab tab) {
        View view = getTabView(tab);
        tabViewFactory.onTabSelectedView(view.getContext(), tab, view);
    }

    @Override
    void applyReselectedState(Tab tab) {
        View view = getTabView(tab);
        tabViewFactory.onTabReselectedView(view.getContext(), tab, view);
    }

    @Override
    public void selectTab(int index, boolean select) {
        if (index >= 0 && index < getTabCount()) {
            Tab tab = getTab(index);
            tab.selectWithoutData(select);
        } else {
            // An out-of-range index such as -1 passes null, which unselects the current tab and
            // leaves nothing selected.
            changeSelection(null, select, null);
        }
    }

    @Override
    public void selectTab(int index, boolean select, T data) {
        if (index >= 0 && index < getTabCount()) {
            Tab tab = getTab(index);
            tab.select(select, data);
        } else {
            changeSelection(null, select, data);
        }
    }

    @Override
    void changeSelection(Tab tab, boolean select, T data) {
        // Three cases. A disabled tab only fires onTabDisabled and leaves the selection as it is.
        // The already selected tab is reselected. Anything else, including null, replaces the
        // selection. Two calls with the same tab therefore give a selected event followed by a
        // reselected event.
        if (tab != null && !tab.isEnabled()) {
            if (tabListener != null) {
                tabListener.onTabDisabled(tab, select, data);
            }
        } else if (selectedTab == tab) {
            if (selectedTab != null) {
                notifyReselected(selectedTab, select, data);
            }
        } else {
            // The old tab is unselected before the new one is selected, so listeners see the old
            // tab leave before the new one arrives.
            if (selectedTab != null) {
                markUnselected(selectedTab, select, data);
            }
            selectedTab = tab;
            if (selectedTab != null) {
                markSelected(selectedTab, select, data);
            }
        }
    }

    void markSelected(Tab tab, boolean select, T data) {
        tab.setSelected(true);
        tab.updateSelectedState();
        if (tabListener != null) {
            tabListener.onTabSelected(tab, select, data);
        }
    }

    void markUnselected(Tab tab, boolean select, T data) {
        tab.setSelected(false);
        // Unselecting also goes through updateSelectedState; the view side reads isSelected to
        // tell the two apart.
        tab.updateSelectedState();
        if (tabListener != null) {
            tabListener.onTabUnselected(tab, select, data);
        }
    }

    void notifyReselected(Tab tab, boolean select, T data) {
        tab.updateReselectedState();
        if (tabListener != null) {
            tabListener.onTabReselected(tab, select, data);
        }
    }

    @Override
    public void clear() {
        // Does nothing when there are no tabs or no factory; the factory is dropped only after
        // removeAllTabs has used it for every removed view.
        if (!tabs.isEmpty() && tabViewFactory != null) {
            setTabListener(null);
            removeAllTabs();
            setTabViewFactory(null);
        }
    }

    /**
     * Pools detached tab views by view type. obtainView hands back the most recently recycled view
     * (last in, first out) or null when the pool is empty.
     */
    public static class ViewRecycler {

        private final Map<String, List<View>> viewPools = new HashMap<>();

        ViewRecycler() {

        }

        public View obtainView(int viewType) {
            List<View> viewPool = getViewPool(viewType);
            return !viewPool.isEmpty() ? viewPool.remove(viewPool.size() - 1) : null;
        }

        public void recycleView(int viewType, View scrapView) {
            List<View> viewPool = getViewPool(viewType);
            viewPool.add(scrapView);
        }

        private List<View> getViewPool(int viewType) {
            // Pools are created on first use; view type 3 maps to the key "view_type_3".
            String key = String.format(Locale.getDefault(), "view_type_%1$s", viewType);
            List<View> viewPool = viewPools.get(key);
            if (viewPool == null) {
                viewPool = new ArrayList<>();
                viewPools.put(key, viewPool);
            }
            return viewPool;
        }
    }
}
