package com.obnoren.shop.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;

/**
 * Each row spans mSpanSize divided by its getColumnCount(), for example 6 / 3 = 2. Integer division
 * drops any remainder.
 */
public class ShopSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private int mSpanSize;
    private FormDataSource mFormAdapter;

    public ShopSpanSizeLookup(int spanSize, @NonNull FormDataSource dataSource) {
        mSpanSize = spanSize;
        mFormAdapter = dataSource;
    }

    @Override
    public int getSpanSize(int position) {
        int spanSize = mSpanSize / mFormAdapter.getFormChild(position).getColumnCount();
        return spanSize;
    }

}
