/*
 * Binds an ActionFormItem's StyleForm7 to an image and a caption. The image is loaded from
 * form7.img and hidden when that URL is empty. The caption is shown with its line breaks removed,
 * and a tap hands the href to scheduleClick through bindClickEvent.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.protocol.action.item.ActionFormItem;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;

public class TabCooperateHolder extends TabBaseHolder {

    private ImageView mImage;
    private TextView mText;

    public TabCooperateHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_tab_cooperate, null));

        mImage = (ImageView) itemView.findViewById(R.id.image);
        mText = (TextView) itemView.findViewById(R.id.text);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        ActionFormItem actionItem = (ActionFormItem) item;

        FormEntity.StyleForm7 form7 = actionItem.getForm();

        ImageProtocol.getInstance()
        .loadUrl(form7.img)
        .tag(getTag())
        .fit()
        .into(mImage);
        // TextUtils.isEmpty treats null and "" alike, so either one hides the image.
        mImage.setVisibility(!TextUtils.isEmpty(form7.img) ? View.VISIBLE : View.GONE);

        String text = form7.caption;
        // Newlines are deleted, not turned into spaces, so "New\nBooks" shows as "NewBooks"; a
        // null or empty caption passes through unchanged.
        text = !TextUtils.isEmpty(text) ? text.replace("\n", "") : text;
        mText.setText(text);

        bindClickEvent(form7);
    }
}
