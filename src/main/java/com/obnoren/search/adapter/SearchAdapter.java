/*
 * Adds the search screen's own row types to the shop list adapter. The base adapter gets the first
 * chance to build a holder, and only when it returns null does this class map a view type to the
 * title-bar, show-all or clear holder.
 */
package com.obnoren.search.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.obnoren.search.adapter.impl.ClearHolder;
import com.obnoren.search.adapter.impl.HotSearchTitleBarHolder;
import com.obnoren.search.adapter.impl.ShowAllHolder;
import com.obnoren.shop.adapter.ShopAdapter;
import com.obnoren.shop.adapter.ShopHolder;

public class SearchAdapter extends ShopAdapter {

    public SearchAdapter(Context context, @NonNull Object source) {
        super(context, source);
    }

    @Override
    public ShopHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShopHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            // Each case matches a view type set in the section package: 10087 is passed to the
            // hot-search title node, 10085 comes from ShowAllItem and 10086 from ClearItem; any
            // other unknown type still returns null.
            switch (viewType) {
                case 10087:
                    holder = new HotSearchTitleBarHolder(parent.getContext());
                    break;
                case 10085:
                    holder = new ShowAllHolder(parent.getContext());
                    break;
                case 10086:
                    holder = new ClearHolder(parent.getContext());
                    break;
            }
        }
        return holder;
    }
}
