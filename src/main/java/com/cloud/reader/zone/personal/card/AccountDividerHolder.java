/*
 * Renders an account divider card as a row of item views built by a shared ViewRecycler. Each bind
 * first detaches its previous child views and returns them to the recycler with release, then asks
 * createView for one new view per account item, adding each with equal weight and a click
 * listener. A click forwards the item's id and href through dispatchAction to the adapter's action
 * listener. CardAdapter builds one recycler and hands the same instance to every divider holder it
 * creates.
 */
package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdAccountData;
import com.obnoren.protocol.binary.SuperCardNdData;
import com.obnoren.protocol.view.ViewItem;

import java.util.ArrayList;

public class AccountDividerHolder extends CardAdapter.CardHolder {

    private View rootView;
    private LinearLayout contentLayout;
    /**
     * The shared recycler: it creates item views and receives the ones this holder drops on
     * rebind.
     */
    private ViewRecycler<SuperCardNdData.AccountItem, View> listener;

    /**
     * Views added in the last bind, in order, kept so they can be released before the next bind
     * rebuilds the row.
     */
    private final ArrayList<View> recycledViews;

    public AccountDividerHolder(Context context, ViewRecycler<SuperCardNdData.AccountItem, View> pool) {
        super(context);
        this.listener = pool;
        recycledViews = new ArrayList<View>();
        rootView = View.inflate(context, R.layout.layout_card_account_divider, null);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);
    }

    @Override
    public void bind(ViewItem viewItem, int position) {
        NdAccountData.AccountInfo accountInfo = ((NdAccountData.AccountDividerCard) viewItem).info;

        // Children are removed first so every view handed back by release no longer has a parent.
        contentLayout.removeAllViews();
        while (!recycledViews.isEmpty()) {
            listener.release(recycledViews.remove(0));
        }
        recycledViews.clear();

        final Context context = contentLayout.getContext();
        // A null item list is treated like an empty one: the row is left with no children.
        int itemsCount = (accountInfo.items != null) ? accountInfo.items.size() : 0;
        for (int i = 0; i < itemsCount; i++) {
            SuperCardNdData.AccountItem item = accountInfo.items.get(i);
            // The index and count let the recycler vary each view by position; the third of four
            // items is created with (2, 4).
            View itemView = listener.createView(context, i, itemsCount, item);
            itemView.setOnClickListener(new DividerItemClickListener(item));
            // Every child gets weight 1, so all items share the leftover space along the layout's
            // orientation equally.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            contentLayout.addView(itemView, lp);
            recycledViews.add(itemView);
        }

    }

    @Override
    public View getView() {
        return rootView;
    }

    private class DividerItemClickListener implements View.OnClickListener {

        private SuperCardNdData.AccountItem item;

        public DividerItemClickListener(SuperCardNdData.AccountItem item) {
            super();
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // No data is sent; item.id becomes the event id and item.href the url handled by
            // AccountActionHandler.onAction.
            dispatchAction(view, item.id, item.href, null);
        }

    }

}
