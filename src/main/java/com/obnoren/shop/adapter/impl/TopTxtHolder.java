/*
 * Binds a Form3Item's StyleForm3 to a text row with a rank badge, left and right HTML text with
 * optional HTML icons, and an introduction. It also sets click handling on the right text and on
 * the whole row. Each view is shown only when its source string is non-empty. Every text,
 * visibility, listener and background is set on each bind, so a rebound row keeps nothing from the
 * previous item. The left icon can be swapped for a history or service image, and that final icon
 * also helps decide whether the row gets the touch foreground.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.action.item.Form3Item;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TopTxtHolder extends ShopHolder {

    private static final int[] ATTRS = {
        R.attr.controlBackground,
    };
    static {
        // Sorted because obtainStyledAttributes expects ascending attribute ids; binarySearch then
        // finds controlBackground's index.
        Arrays.sort(ATTRS);
    }

    private FrameLayout mItemView;

    private Drawable mControlBackground;

    private TextView mSort;

    private TextView mLeftIcon;
    private TextView mLeftText;
    private TextView mRightIcon;
    private TextView mRightText;
    private TextView mIntroduce;

    public TopTxtHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_top_txt, null));
        mItemView = (FrameLayout) itemView;

        TypedArray ta = getContext().obtainStyledAttributes(ATTRS);
        mControlBackground = ta.getDrawable(Arrays.binarySearch(ATTRS, R.attr.controlBackground));
        ta.recycle();

        mSort = (TextView) itemView.findViewById(R.id.sort);

        mLeftIcon = (TextView) itemView.findViewById(R.id.left_icon);
        mLeftText = (TextView) itemView.findViewById(R.id.left_text);

        mRightIcon = (TextView) itemView.findViewById(R.id.right_icon);
        mRightText = (TextView) itemView.findViewById(R.id.right_text);

        mIntroduce = (TextView) itemView.findViewById(R.id.introduce);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        Form3Item typedItem = (Form3Item) item;
        FormEntity.StyleForm3 form = typedItem.getForm();

        // A sortIndex of 3 shows a "3" badge; 0 or a negative value hides it, though its
        // background and text are still set.
        mSort.setBackgroundResource(SortBackgrounds.topTxtSortBg(form.sortIndex));
        mSort.setText(String.valueOf(form.sortIndex));
        mSort.setVisibility(form.sortIndex > 0 ? View.VISIBLE : View.GONE);

        String leftIcon = form.leftIcon;

        // 是否有搜索历史
        if (typedItem.isFlagged()) {
            leftIcon = HtmlUtils.getImageTag(getContext(), R.drawable.shop_ic_search_history);
        }
        String label = typedItem.getLabel();
        // The label is checked last, so it wins: a flagged item with a label shows the service
        // image, not the history one.
        if (!TextUtils.isEmpty(label)) {
            leftIcon = HtmlUtils.getImageTag(getContext(), R.drawable.shop_ic_search_service);
        }

        mLeftIcon.setText(HtmlUtils.fromHtml(leftIcon, getTag(), mLeftIcon));
        mLeftIcon.setVisibility(!TextUtils.isEmpty(leftIcon) ? View.VISIBLE : View.GONE);

        mLeftText.setText(HtmlUtils.fromHtml(form.left, getTag()));
        mLeftText.setVisibility(!TextUtils.isEmpty(form.left) ? View.VISIBLE : View.GONE);
        mRightIcon.setText(HtmlUtils.fromHtml(form.rightIcon, getTag(), mRightIcon));
        mRightIcon.setVisibility(!TextUtils.isEmpty(form.rightIcon) ? View.VISIBLE : View.GONE);

        mRightText.setText(HtmlUtils.fromHtml(form.right, getTag()));
        mRightText.setVisibility(!TextUtils.isEmpty(form.right) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(form.rightHref)) {
            // The right text's click sends an empty data_keyword.
            mRightText.setOnClickListener(new TopTxtClickListener(form.rightHref, ""));
        } else {
            // Clearing keeps a listener from an earlier bind from firing on a row whose right text
            // has no link.
            mRightText.setOnClickListener(null);
        }

        mIntroduce.setText(form.introduce);
        mIntroduce.setVisibility(!TextUtils.isEmpty(form.introduce) ? View.VISIBLE : View.GONE);

        // Dummy bulletins get a transparent background; every other row gets white.
        mItemView.setBackgroundColor(form.isDummyBulletin ? Color.TRANSPARENT : Color.WHITE);

        // The foreground is dropped only when both leftHref and the final leftIcon are empty, so a
        // row with no href still keeps it when the history or service swap has filled leftIcon.
        mItemView.setForeground(TextUtils.isEmpty(form.leftHref) && TextUtils.isEmpty(leftIcon) ? null : mControlBackground);
        // The row always gets a listener, even with an empty leftHref, and it sends form.left as
        // its keyword.
        bindItemClickListener(new TopTxtClickListener(form.leftHref, form.left));
    }

    /** 顶部文字点击事件监听器 */
    private class TopTxtClickListener implements View.OnClickListener {

        private String href;
        // keyword - form.left
        private String keyword;

        public TopTxtClickListener(String href, String keyword) {
            this.href = href;
            this.keyword = keyword;
        }

        @Override
        public void onClick(View v) {
            Map<String, String> params = new HashMap<>();
            // data_keyword is put even when the keyword is empty or null.
            params.put("data_keyword", keyword);
            scheduleClick(href, params);
        }
    }
}
