/*
 * A click listener bound to one tab: each click selects that tab with no data and with the select
 * flag true.
 */
package com.talvevik.android.support.tab.impl;

import android.view.View;

import com.talvevik.android.support.tab.TabBar;

class TabClickListener implements View.OnClickListener {

    private TabBar.Tab tab;

    public TabClickListener(TabBar.Tab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        if (tab != null) {
            tab.selectWithoutData(true);
        }
    }
}
