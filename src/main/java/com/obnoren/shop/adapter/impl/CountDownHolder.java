/*
 * Shows a countdown for a SlotItem using the times carried by its target listener.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.view.View;

import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ItemListener;
import com.obnoren.protocol.action.item.SlotItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;
import com.obnoren.shop.widget.ShopChronometer;

public class CountDownHolder extends ShopHolder {

    private ShopChronometer mShopChronometer;

    public CountDownHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_count_down, null));

        mShopChronometer = (ShopChronometer) itemView.findViewById(R.id.shop_chronometer);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        SlotItem itemHandler = (SlotItem) item;
        ItemListener listener = itemHandler.getTarget();
        // The chronometer is stopped first so a recycled holder does not keep running the previous
        // item's countdown.
        mShopChronometer.stop();
        // The remaining span is endTime minus the time already elapsed: startTime 100, serverTime
        // 160 and endTime 1000 give 1000 - 60 = 940.
        mShopChronometer.startCountdown(listener.serverTime, listener.endTime - (listener.serverTime - listener.startTime));
        mShopChronometer.start();
    }
}
