/*
 * Turns a ChildNodeList into a tab bar with one tab for each child ActionGroup, captioned by that
 * group's root caption. Each bind clears and rebuilds the tabs. It then installs a listener: when
 * a tab is selected, the listener applies the tab's index as the list's state and reports the
 * result of advanceState to notifyInternalChanged at this holder's adapter position.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.protocol.action.item.ChildNodeList;
import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ViewContext;
import com.obnoren.shop.R;

import java.util.ArrayList;
import java.util.List;

public class RfffTitleBarHolder extends TitleBarHolder {

    private LinearTabStrip mTabStrip;
    private TabBar<Object> mTabBar;

    public RfffTitleBarHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_rfff_title_bar, null));

        mTabStrip = (LinearTabStrip) itemView.findViewById(R.id.tab_strip);
        mTabBar = TabBar.create(mTabStrip);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        // Clearing first keeps tabs from an earlier bind from piling up when the holder is bound
        // again.
        mTabBar.clear();

        ChildNodeList nodeList = (ChildNodeList) item;
        List<ActionGroup> groups = nodeList.getChildren();
        List<String> captions = new ArrayList<>();
        for (ActionGroup group : groups) {
            ViewContext root = group.getRoot();
            // A group without a root still gets an empty caption, so captions stays index-aligned
            // with groups and with the tabs added below.
            captions.add(root != null ? root.getCaption() : "");
        }
        // The factory is installed before any tab is created, so every tab made in the loop below
        // comes from it.
        mTabBar.setTabViewFactory(new CaptionTabFactory(captions));
        for (ActionGroup group : groups) {
            TabBar.Tab tab = mTabBar.createTab();
            mTabBar.addTab(tab);
        }
        TabSelectListener listener = new TabSelectListener(nodeList);
        mTabBar.setTabListener(listener);

        // Selects the tab whose index equals nodeList.getSize(), passing false as the second
        // argument.
        mTabBar.selectTab(nodeList.getSize(), false);
    }

    class TabSelectListener implements TabBar.TabListener<Object> {

        private ChildNodeList form;

        public TabSelectListener(@NonNull ChildNodeList node) {
            form = node;
        }

        @Override
        public void onTabSelected(TabBar.Tab tab, boolean selected, Object userData) {
            if (selected) {
                // applyState runs first, so advanceState is called on a list that already holds
                // the selected tab's index.
                form.applyState(tab.getIndex());

                notifyInternalChanged(getAdapterPosition(), form.advanceState());
            }
        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean selected, Object userData) {

        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean selected, Object userData) {

        }

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean selected, Object userData) {

        }
    }

}
