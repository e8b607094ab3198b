/*
 * Callback that receives a FormItem along with a RecyclerView ViewHolder and a View.
 */
package com.obnoren.shop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obnoren.protocol.form.FormItem;

public interface FormItemBinder {

    public void onBindFormItem(FormItem formItem, RecyclerView.ViewHolder viewHolder, View view);

}
