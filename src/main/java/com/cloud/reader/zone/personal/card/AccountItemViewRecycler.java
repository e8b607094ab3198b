package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.SuperCardNdData;
import com.obnoren.protocol.image.ImageProtocol;

/**
 * Builds the views of the account items laid out side by side in an account divider card, reusing
 * the views the card released on its last bind before inflating new ones.
 */
class AccountItemViewRecycler extends ViewRecycler<SuperCardNdData.AccountItem, View> {

    @Override
    public View createView(Context context, int index, int total, SuperCardNdData.AccountItem item) {
        View view = acquire();
        if (view == null) {
            view = View.inflate(context, R.layout.layout_card_account_normal, null);
            // Items in one row are separated by the row itself: no lines, badge or arrow.
            view.findViewById(R.id.line_top).setVisibility(View.GONE);
            view.findViewById(R.id.line_bottom).setVisibility(View.GONE);
            view.findViewById(R.id.tips).setVisibility(View.GONE);
            view.findViewById(R.id.more).setVisibility(View.GONE);
        }
        ImageProtocol.getInstance().loadUrl(item.imgSrc)
                .into((ImageView) view.findViewById(R.id.icon));
        ((TextView) view.findViewById(R.id.name)).setText(item.name);
        ImageProtocol.getInstance().loadUrl(item.icon)
                .into((ImageView) view.findViewById(R.id.img));
        ((TextView) view.findViewById(R.id.value)).setText(item.value);
        view.setEnabled(item.hasClickEvent());
        return view;
    }

}
