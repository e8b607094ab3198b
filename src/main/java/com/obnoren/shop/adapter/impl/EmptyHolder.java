/*
 * Binds nothing: wraps the view it is given and leaves it unchanged for every item.
 */
package com.obnoren.shop.adapter.impl;

import android.view.View;

import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.adapter.ShopHolder;

public class EmptyHolder extends ShopHolder {

    public EmptyHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        // empty
    }
}
