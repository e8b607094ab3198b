/*
 * Binds a StyleForm7 action as a caption on the right, with an optional icon on the left chosen by
 * the href's action type. The left block is hidden first and shown only for the reply, reward and
 * commend types, each of which sets its own drawable. The item's COMMENT form supplies the commend
 * state and is passed to bindUserDoEvent, so comment clicks can register their event.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.protocol.action.item.ActionFormItem;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.R;

public class TabRPRCOHolder extends TabBaseHolder {

    private View mLeft;
    private ImageView mLeftImage;
    private TextView mLeftText;

    private TextView mRightText;

    public TabRPRCOHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_tab_rprco, null));

        mLeft = itemView.findViewById(R.id.left);
        mLeftImage = (ImageView) itemView.findViewById(R.id.left_image);
        mLeftText = (TextView) itemView.findViewById(R.id.left_text);

        mRightText = (TextView) itemView.findViewById(R.id.right_text);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        ActionFormItem actionItem = (ActionFormItem) item;

        FormEntity.StyleForm7 form7 = actionItem.getForm();
        mRightText.setText(form7.caption);
        // Hiding the left block first undoes any earlier bind, and types not named in the switch
        // leave it hidden.
        mLeft.setVisibility(View.GONE);

        FormEntity.StyleForm styleForm = actionItem.findForm(NdDataConst.FormStyle.COMMENT);

        NdDataConst.FrameUserDoType type = ActionUrls.parseUserDoType(form7.href);
        switch (type) {
            case REVERT_COMMENT:
                // The left text is made INVISIBLE rather than GONE, so it still keeps its place in
                // the layout while the icon shows.
                mLeftText.setVisibility(View.INVISIBLE);
                mLeftImage.setVisibility(View.VISIBLE);
                mLeftImage.setImageResource(R.drawable.shop_rprco_reply);

                mLeft.setVisibility(View.VISIBLE);
                break;
            case PYH_REWARD:
            case REWARD_COMMENT:
                mLeftText.setVisibility(View.INVISIBLE);
                mLeftImage.setVisibility(View.VISIBLE);
                mLeftImage.setImageResource(R.drawable.shop_rprco_reward);

                mLeft.setVisibility(View.VISIBLE);
                break;
            case COMMEND:

                // 是否推荐
                boolean hasUpVote = false;
                // Without a StyleForm9 the commend state counts as not up-voted.
                if (styleForm != null && styleForm instanceof FormEntity.StyleForm9) {
                    FormEntity.StyleForm9 styleForm9 = (FormEntity.StyleForm9) styleForm;
                    hasUpVote = styleForm9.hasUpVote;
                }
                mLeftText.setVisibility(View.INVISIBLE);
                mLeftImage.setVisibility(View.VISIBLE);
                // An up-voted comment shows the cancel-praise selector; otherwise the praise
                // selector is shown.
                mLeftImage.setImageResource(hasUpVote ? R.drawable.shop_rprco_praise_cancel_selector : R.drawable.shop_rprco_praise_selector);

                mLeft.setVisibility(View.VISIBLE);
                break;
        }
        // The click action is bound for every type, including those that show no left icon.
        bindUserDoEvent(form7, styleForm);
    }
}
