/*
 * Renders one hot search entry from a Form11Item: rank hint with its badge background, keyword,
 * times text and hot icon. It adds a pressed foreground and a tap that passes the form's href to
 * scheduleClick.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.obnoren.protocol.binary.FormEntity.StyleForm10;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.Form11Item;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;
import com.obnoren.shop.widget.ShopHotSearchView;

import java.util.Arrays;

public class HotSearchHolder extends ShopHolder {

    /**
     * The array is sorted once because Arrays.binarySearch needs a sorted array to find the
     * attribute's index in the TypedArray read in the constructor.
     */
    private static final int[] ATTRS = {
          R.attr.controlBackground,
    };

    static {
        Arrays.sort(ATTRS);
    }

    private FrameLayout mItemView;

    private Drawable mControlBackground;

    private ShopHotSearchView mShopHotSearchView;

    public HotSearchHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_hot_search, null));

        mItemView = (FrameLayout) itemView;

        TypedArray typedArray = getContext().obtainStyledAttributes(ATTRS);
        mControlBackground = typedArray.getDrawable(Arrays.binarySearch(ATTRS, R.attr.controlBackground));
        typedArray.recycle();

        mShopHotSearchView = (ShopHotSearchView) itemView.findViewById(R.id.shop_hotsearchview);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        StyleForm10 form = ((Form11Item) item).getForm();
        // heroStar serves as both the hint value and the key for the same badge background that
        // HeroReaderHolder uses.
        mShopHotSearchView.setHint(form.heroStar, SortBackgrounds.heroReaderSortBg(form.heroStar));
        mShopHotSearchView.setKeyword(form.userAccount);
        mShopHotSearchView.setTimes(form.statInfo);
        mShopHotSearchView.setIcon(form.isShowHot);
        // 跳转
        mItemView.setForeground(!TextUtils.isEmpty(form.href) ? mControlBackground : null);
        bindItemClickListener(new HrefClickListener(form.href));
    }

    /**
     * Holds the href captured at bind time; a new instance is made on every bind.
     */
    private class HrefClickListener implements View.OnClickListener {

        private String href;

        public HrefClickListener(String href) {
            this.href = href;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(href, null);
        }
    }
}
