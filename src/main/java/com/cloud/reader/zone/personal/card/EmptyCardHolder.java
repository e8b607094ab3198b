/*
 * Holder for view type 0 that inflates one fixed empty layout; bind does nothing, so every item of
 * this type shows the same static view.
 */
package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;

import com.toutiao.reader.R;
import com.obnoren.protocol.view.ViewItem;

public class EmptyCardHolder extends CardAdapter.CardHolder {

    private View rootView;

    public EmptyCardHolder(Context context) {
        super(context);
        rootView = View.inflate(context, R.layout.layout_card_empty, null);
    }

    @Override
    public void bind(ViewItem viewItem, int position) {
    }

    @Override
    public View getView() {
        return rootView;
    }

}
