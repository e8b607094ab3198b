/*
 * Binds a StyleForm7 action tab with an image and a caption, then attaches the action its href
 * names through bindUserDoEvent. The item's detail-web form, when present, does two jobs. For a
 * flower href it decides whether the caption reads as already given, and it is passed on as the
 * companion form from which a share action takes its parameters.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.protocol.action.item.ActionFormItem;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;

import java.util.Arrays;

public class TabFlowerEggHolder extends TabBaseHolder {

    private static final int[] ATTRS = {
        R.attr.controlBackground,
    };
    static {
        // obtainStyledAttributes expects attribute ids in ascending order, hence the sort;
        // binarySearch below then finds controlBackground's slot, which is 0 with this single
        // entry.
        Arrays.sort(ATTRS);
    }

    private View mItemView;

    private Drawable mControlBackground;

    private ImageView mImage;
    private TextView mText;

    public TabFlowerEggHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_tab_flower_egg, null));
        mItemView = itemView;

        TypedArray ta = getContext().obtainStyledAttributes(ATTRS);
        mControlBackground = ta.getDrawable(Arrays.binarySearch(ATTRS, R.attr.controlBackground));
        ta.recycle();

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
        mImage.setVisibility(!TextUtils.isEmpty(form7.img) ? View.VISIBLE : View.GONE);
        mText.setText(form7.caption);

        // The result may be null or of another style; each use below checks its type before
        // casting.
        FormEntity.StyleForm styleForm = actionItem.findForm(NdDataConst.FormStyle.DETAIL_WEB);

        NdDataConst.FrameUserDoType type = ActionUrls.parseUserDoType(form7.href);
        switch (type) {
            case FLOWER:// 鲜花
                if (styleForm instanceof FormEntity.StyleForm8) {
                    FormEntity.StyleForm8 styleForm8 = (FormEntity.StyleForm8) styleForm;
                    // For a flower href the caption is replaced by a string resource chosen by
                    // hasFlower; every other type keeps form7.caption.
                    mText.setText(styleForm8.hasFlower ? R.string.shop_flower_checked : R.string.shop_flower_normal);
                }
                break;
            default:
                break;
        }

        // The touch background is set only on tabs that have an href; the others get none.
        mItemView.setBackgroundDrawable(!TextUtils.isEmpty(form7.href) ? mControlBackground : null);
        bindUserDoEvent(form7, styleForm);
    }
}
