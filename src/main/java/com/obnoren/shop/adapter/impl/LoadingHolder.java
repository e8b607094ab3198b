/*
 * Shows a loading row that starts the next page load as soon as it is bound and, after a failure,
 * turns into a tap-to-retry row.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.ToggleItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

public class LoadingHolder extends ShopHolder {

    private View mLoading;
    private TextView mDesc;

    public LoadingHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_loading, null));
        mLoading = itemView.findViewById(R.id.loading);
        mDesc = (TextView) itemView.findViewById(R.id.desc);
    }

    @Override
    protected void bindItemUI(FormItem formItem) {
        ToggleItem item = (ToggleItem) formItem;
        if (item.isRunning()) {
            mLoading.setOnClickListener(null);
            mDesc.setText(R.string.shop_loading_more);
        } else if (!item.isFailed()) {
            mLoading.setOnClickListener(null);
            mDesc.setText(R.string.shop_loading_more);
            invokeAppend(0);
        } else {
            mDesc.setText(R.string.shop_load_retry);
            mLoading.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Retry handler: it removes itself first so a second tap cannot start another append, then
     * shows the loading text.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoading.setOnClickListener(null);
            mDesc.setText(R.string.shop_loading_more);
            invokeAppend(0);
        }
    };
}
