/*
 * Binds an account item card to a plain text row of name and value with divider lines chosen from
 * the view style. It uses the same style-to-line mapping as AccountItemHolder but has no images or
 * badge. A click sends the item's id and href together with its displayed value as data.
 * AccountActionHandler uses that data for the gender item to preselect the current choice.
 */
package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.SuperCardNdData;
import com.obnoren.protocol.view.ViewItem;

public class InformationItemHolder extends CardAdapter.CardHolder {

    private View rootView;
    private TextView nameView;
    private TextView valueView;
    private ImageView moreView;
    /**
     * Last bound item; null until the first bind, so earlier clicks are ignored.
     */
    private SuperCardNdData.AccountItem accountItem;

    private View lineTopView;
    private View lineBottomView;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (accountItem == null) {
                return;
            }
            // The value is passed as data so the handler can show the current setting, for example
            // the present gender, without a further lookup.
            dispatchAction(view, accountItem.id, accountItem.href, accountItem.value);

        }
    };

    public InformationItemHolder(Context context) {
        super(context);

        rootView = View.inflate(context, R.layout.layout_card_information_normal, null);
        rootView.setOnClickListener(clickListener);
        nameView = (TextView) rootView.findViewById(R.id.name);
        valueView = (TextView) rootView.findViewById(R.id.value);
        moreView = (ImageView) rootView.findViewById(R.id.more);

        lineTopView = rootView.findViewById(R.id.line_top);
        lineBottomView = rootView.findViewById(R.id.line_bottom);
    }

    @Override
    public void bind(ViewItem viewItem, int position) {
        // 1 shows both lines, 2 only the top, 3 neither, 4 only the bottom; other styles keep
        // whatever the previous bind set.
        switch (viewItem.getViewStyle()) {
        case 1:
            lineTopView.setVisibility(View.VISIBLE);
            lineBottomView.setVisibility(View.VISIBLE);
            break;
        case 2:
            lineTopView.setVisibility(View.VISIBLE);
            lineBottomView.setVisibility(View.GONE);
            break;
        case 3:
            lineTopView.setVisibility(View.GONE);
            lineBottomView.setVisibility(View.GONE);
            break;
        case 4:
            lineTopView.setVisibility(View.GONE);
            lineBottomView.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }

        // Holders of view type 5 expect an AccountItemCard; any other item type makes this cast
        // throw.
        accountItem = ((SuperCardNdData.AccountItemCard) viewItem).item;
        nameView.setText(accountItem.name);
        valueView.setText(accountItem.value);

        // The arrow stays in the layout but is invisible when the item has no click event.
        moreView.setVisibility(accountItem.hasClickEvent() ? View.VISIBLE : View.INVISIBLE);
        // A disabled root delivers no clicks, so rows without a click event never dispatch.
        rootView.setEnabled(accountItem.hasClickEvent());
    }

    @Override
    public View getView() {
        return rootView;
    }

}
