/*
 * Row for the clear entry at the end of a collapsible list: it inflates a fixed layout and, on
 * each bind, attaches one shared listener whose tap passes 0 to invokeClear.
 */
package com.obnoren.search.adapter.impl;

import android.content.Context;
import android.view.View;

import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

public class ClearHolder extends ShopHolder {

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            invokeClear(0);
        }
    };

    public ClearHolder(Context context) {
        super(View.inflate(context, R.layout.item_search_clear, null));
    }

    @Override
    protected void bindItemUI(FormItem item) {
        bindItemClickListener(mOnClickListener);
    }
}
