/*
 * Binds an account item card to a row with an icon, name, alert badge, second image, value and a
 * "more" arrow, choosing the top and bottom divider lines from the item's view style. The badge
 * shows the alert count only when the item has alert tips and CardPrefs has not recorded it under
 * this item's key today. Clicking the row records that key, hides the badge and then dispatches
 * the item's id and href. Because the key is built from the item id, each id keeps its own
 * once-a-day badge state within the current user's preferences file.
 */
package com.cloud.reader.zone.personal.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.binary.SuperCardNdData;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.view.ViewItem;

import java.util.Locale;

public class AccountItemHolder extends CardAdapter.CardHolder implements NdDataConst.AccountItemConst {

    private View rootView;
    private ImageView iconView;
    private TextView nameView;
    private TextView tipsView;
    private ImageView imgView;
    private TextView valueView;
    private ImageView moreView;
    /**
     * Last bound item; stays null until the first bind, so the click listener ignores clicks
     * before then.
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
            Context context = rootView.getContext();
            // For id 5 the key is "account_item_id_5"; it must match the key built in bind, or the
            // click would mark a flag that bind never reads.
            String prefsKey = String.format(Locale.getDefault(), "account_item_id_%1s", accountItem.id);
            // A timestamp is written only while the badge is due; after that isShownToday returns
            // true for the rest of that calendar day, so later binds keep it hidden.
            if (accountItem.hasAlertTips() && !CardPrefs.isShownToday(context, prefsKey)) {
                CardPrefs.markShown(context, prefsKey);
                tipsView.setVisibility(View.GONE);
            }
            // Dispatch happens whether or not a badge was showing.
            dispatchAction(view, accountItem.id, accountItem.href, null);
        }
    };

    public AccountItemHolder(Context context) {
        super(context);
        rootView = View.inflate(context, R.layout.layout_card_account_normal, null);
        rootView.setOnClickListener(clickListener);
        iconView = (ImageView) rootView.findViewById(R.id.icon);
        nameView = (TextView) rootView.findViewById(R.id.name);
        tipsView = (TextView) rootView.findViewById(R.id.tips);
        imgView = (ImageView) rootView.findViewById(R.id.img);
        valueView = (TextView) rootView.findViewById(R.id.value);
        moreView = (ImageView) rootView.findViewById(R.id.more);
        lineTopView = rootView.findViewById(R.id.line_top);
        lineBottomView = rootView.findViewById(R.id.line_bottom);
    }

    @Override
    public void bind(ViewItem viewItem, int position) {
        // Style 1 shows both lines, 2 only the top, 3 neither, 4 only the bottom; any other style
        // leaves the visibility set by this holder's previous bind.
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

        // Holders of view type 3 expect an AccountItemCard; any other item type makes this cast
        // throw.
        accountItem = ((SuperCardNdData.AccountItemCard) viewItem).item;
        ImageProtocol.getInstance().loadUrl(accountItem.imgSrc)// icon
                .into(iconView);
        nameView.setText(accountItem.name);
        final Context context = rootView.getContext();
        String prefsKey = String.format(Locale.getDefault(), "account_item_id_%1s", accountItem.id);
        // Same condition and key as the click listener, so a badge cleared by a click stays hidden
        // when the row is rebound that day.
        tipsView.setVisibility(accountItem.hasAlertTips() && !CardPrefs.isShownToday(context, prefsKey) ? View.VISIBLE
                : View.GONE);
        // The count is set even when the badge is hidden, so it is already current if the badge
        // becomes visible.
        tipsView.setText(String.valueOf(accountItem.alert));

        ImageProtocol.getInstance().loadUrl(accountItem.icon)
                .into(imgView);
        valueView.setText(accountItem.value);

        // INVISIBLE rather than GONE keeps the arrow's space reserved in the row.
        moreView.setVisibility(accountItem.hasClickEvent() ? View.VISIBLE : View.INVISIBLE);
        // A disabled view does not deliver onClick, so items without a click event never dispatch
        // anything.
        rootView.setEnabled(accountItem.hasClickEvent());
    }

    @Override
    public View getView() {
        return rootView;
    }

}
