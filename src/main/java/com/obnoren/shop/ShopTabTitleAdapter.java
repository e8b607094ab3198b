/*
 * Builds the tab bar view for each ShopTab, picked by the tab's index in the shared list. View
 * type 1 inflates a text title with a red hint dot shown from isHintVisible, and view type 2
 * inflates an image title from getImageRes. Every built view gets a weight of 1 so the tabs divide
 * the bar equally. Reselecting a text tab refreshes its hint dot from the tab's current state.
 */
package com.obnoren.shop;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;

import java.util.List;

public class ShopTabTitleAdapter extends TabBar.TabViewAdapter {

    /**
     * Held by reference, so changes to the hint state are seen the next time a view is built or
     * reselected.
     */
    private List<? extends ShopTab> tabs;

    public ShopTabTitleAdapter(List<? extends ShopTab> tabs) {
        this.tabs = tabs;
    }

    @Override
    public View configureTabView(Context context, TabBar.Tab tab, View lastTabView) {
        // The tab's index must be a valid position in the list.
        ShopTab shopTab = tabs.get(tab.getIndex());

        View builtTabView = null;

        // view type 1: text title, view type 2: image title
        switch (tab.getViewType()) {
            case 1: {
                builtTabView = View.inflate(context, R.layout.tab_item_shop_container_title_text, null);

                TextView titleView = builtTabView.findViewById(R.id.text);
                titleView.setText(shopTab.getTitle());

                View hint = builtTabView.findViewById(R.id.hint_red);
                hint.setVisibility(shopTab.isHintVisible() ? View.VISIBLE : View.GONE);
            } break;
            case 2: {
                builtTabView = View.inflate(context, R.layout.tab_item_shop_container_title_image, null);
                ImageView imageView = builtTabView.findViewById(R.id.image);
                imageView.setImageResource(shopTab.getImageRes());
            } break;
        }

        // Both dimensions fill the parent, and a weight of 1 on every tab gives each tab an equal
        // share.
        LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                1);
        builtTabView.setLayoutParams(lp);

        return builtTabView;
    }

    @Override
    public void onTabReselectedView(Context context, TabBar.Tab tab, View view) {
        // Only text tabs have a hint dot, so only view type 1 is updated; the view passed in is
        // the one built earlier for that tab.
        super.onTabReselectedView(context, tab, view);

        ShopTab shopTab = tabs.get(tab.getIndex());

        switch (tab.getViewType()) {
            case 1: {
                View hint = view.findViewById(R.id.hint_red);
                hint.setVisibility(shopTab.isHintVisible() ? View.VISIBLE : View.GONE);
            } break;
        }
    }
}
