package com.talvevik.android.support.tab.impl;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talvevik.android.support.tab.TabBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the tab views out in a row, one child per tab in tab order (the tab view factories give
 * them LinearLayoutCompat params); a click on a view selects its tab. Tabs are matched by their
 * base tab, since the bar hands over wrapped and base tabs alike.
 */
public class LinearTabStrip extends LinearLayoutCompat implements TabBar.TabContainer {

    /**
     * The base tab of each child, at the child's position.
     */
    private final List<TabBar.Tab> tabs = new ArrayList<>();

    public LinearTabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public LinearTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The tab is kept as it is.
     */
    @Override
    public TabBar.Tab wrap(TabBar.Tab tab) {
        return tab;
    }

    @Override
    public void addTab(TabBar.Tab tab, int index) {
        View tabView = tab.createView(getContext());
        tabView.setOnClickListener(new TabClickListener(tab));
        tabs.add(index, tab.getBaseTab());
        addView(tabView, index);
    }

    @Override
    public View removeTabView(TabBar.Tab tab) {
        int position = tabs.indexOf(tab.getBaseTab());
        if (position < 0) {
            return null;
        }
        View tabView = getChildAt(position);
        tabs.remove(position);
        removeViewAt(position);
        tabView.setOnClickListener(null);
        return tabView;
    }

    @Override
    public View getTabView(TabBar.Tab tab) {
        return getTabViewAt(tabs.indexOf(tab.getBaseTab()));
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Returns null for a position outside 0..getTabCount()-1.
     */
    public View getTabViewAt(int position) {
        return position >= 0 && position < tabs.size() ? getChildAt(position) : null;
    }
}
