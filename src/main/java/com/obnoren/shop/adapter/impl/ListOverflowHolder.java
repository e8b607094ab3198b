/*
 * Renders the footer row at the end of a shop list as one of three texts chosen from a toggle
 * item's state: a see-more link, a loading notice, or a load-more button. The constructor resolves
 * the themed control background once. bindItemUI then sets it as the row's foreground only in the
 * two clickable states and clears foreground and click listener otherwise, so a reused row keeps
 * neither from an earlier bind.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.ToggleItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.Arrays;

public class ListOverflowHolder extends ShopHolder {
    /**
     * Theme attributes read in the constructor, kept sorted so that binarySearch can map an
     * attribute to its index in the TypedArray returned for this array.
     */
    private static final int[] ATTRS = {
            R.attr.controlBackground
    };

    static {
        Arrays.sort(ATTRS);
    }

    private FrameLayout mItemView;
    private Drawable mControlBackground;

    private TextView mDesc;

    public ListOverflowHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_list_over_flow, null));
        mItemView = (FrameLayout) itemView;

        TypedArray a = getContext().obtainStyledAttributes(ATTRS);
        mControlBackground = a.getDrawable(Arrays.binarySearch(ATTRS, R.attr.controlBackground));
        a.recycle();

        mDesc = (TextView) itemView.findViewById(R.id.desc);
    }

    @Override
    protected void bindItemUI(FormItem formItem) {
        ToggleItem item = (ToggleItem) formItem;
        ActionState detail = item.getDetail();
        // States are checked in priority order: an enabled detail wins even while a load is
        // running, and a failed auto-runnable item falls through to the manual load-more case.
        if (detail.isEnabled()) {
            bindItemClickListener(new MoreUrlClickListener(detail.getUrl()));
            mItemView.setForeground(mControlBackground);
            mDesc.setText(R.string.shop_see_more);
        } else if (item.isRunning()) {
            bindItemClickListener(null);
            mItemView.setForeground(null);
            mDesc.setText(R.string.shop_loading_more);
        } else if (item.isAutoRunnable() && !item.isFailed()) {
            bindItemClickListener(null);
            mItemView.setForeground(null);
            mDesc.setText(R.string.shop_loading_more);
        } else {
            bindItemClickListener(mOnInvokeAppendListener);
            mItemView.setForeground(mControlBackground);
            mDesc.setText(R.string.shop_load_more);
        }
    }

    /**
     * Tapping load-more switches the text to loading before asking for the append, so the label
     * changes at once rather than on the next bind.
     */
    private View.OnClickListener mOnInvokeAppendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDesc.setOnClickListener(null);
            mDesc.setText(R.string.shop_loading_more);
            invokeAppend(0);
        }
    };

    class MoreUrlClickListener implements View.OnClickListener {

        private String url;

        public MoreUrlClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(url, null);
        }
    }
}
