/*
 * Renders one reader entry of a hero area, either as a list item from a Form10Item or as a grid
 * cell bound directly to a StyleForm10 by the pager adapter. The area type, and whether an account
 * or stat is present, decide the view. It shows a blank placeholder, a login prompt with a link,
 * or the full avatar, rank, name, points, level image and right-hand info. Every tap, including
 * links inside HTML text, goes through scheduleClick with the target URL.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.binary.FormEntity.StyleForm10;
import com.obnoren.protocol.binary.NdDataConst.HeroAreaType;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.Form10Item;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

public class HeroReaderHolder extends ShopHolder {

    private ImageView mAvatar;
    private TextView mSort;

    private View mDetail;
    private TextView mName;

    private TextView mPoint;
    private ImageView mLevel;

    private TextView mLogin;

    private TextView mRightInfo;

    public HeroReaderHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_hero_reader, null));

        mAvatar = (ImageView) itemView.findViewById(R.id.avatar);
        ImageProtocol.getInstance()
              .loadResource(R.drawable.avatar_placeholder_small)
              .transform(ImageProtocol.IDENTITY_TRANSFORM)
              .into(mAvatar);
        mSort = (TextView) itemView.findViewById(R.id.sort);

        mDetail = itemView.findViewById(R.id.detail);
        mName = (TextView) itemView.findViewById(R.id.name);

        mPoint = (TextView) itemView.findViewById(R.id.point);
        mLevel = (ImageView) itemView.findViewById(R.id.level);

        mLogin = (TextView) itemView.findViewById(R.id.login);

        mRightInfo = (TextView) itemView.findViewById(R.id.right_info);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        Form10Item item10Item = (Form10Item) item;
        // Delegates to the StyleForm10 overload, which HeroReaderPagerHolder also calls directly
        // for its cells.
        bindItemUI(item10Item.getForm());
    }

    /**
     * Shared by every HTML text with links in this holder; each tapped URL is passed to
     * scheduleClick with no extra data.
     */
    private LinkSpan.LinkClickListener mOnURLSpanClickListener = new LinkSpan.LinkClickListener() {
        @Override
        public void onLinkClick(View widget, String url) {
            scheduleClick(url, null);
        }
    };

    void bindItemUI(StyleForm10 form) {
        // INVISIBLE rather than GONE keeps the avatar, rank and detail space reserved, so an empty
        // entry stays the same size as a filled one.
        if (form.heroAreaType == null || form.heroAreaType == HeroAreaType.NONE) {
            mAvatar.setVisibility(View.INVISIBLE);
            mSort.setVisibility(View.INVISIBLE);
            mDetail.setVisibility(View.INVISIBLE);
            mLogin.setVisibility(View.GONE);
            mRightInfo.setVisibility(View.GONE);
        } else {
            // With both account and stat empty only the login prompt is shown; its HTML string can
            // carry links handled by mOnURLSpanClickListener.
            if (TextUtils.isEmpty(form.userAccount) && TextUtils.isEmpty(form.statInfo)) {
                mAvatar.setVisibility(View.GONE);
                mSort.setVisibility(View.GONE);
                mDetail.setVisibility(View.GONE);
                mLogin.setVisibility(View.VISIBLE);
                mRightInfo.setVisibility(View.GONE);
                mLogin.setText(HtmlUtils.fromHtml(getContext().getString(R.string.shop_hero_reader_not_login_tips), getTag(), mOnURLSpanClickListener));
                mLogin.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                mAvatar.setVisibility(View.VISIBLE);
                // HERO_LOGIN swaps the rank badge for the right-hand info; other area types show
                // the rank and hide the info.
                mSort.setVisibility(form.heroAreaType == HeroAreaType.HERO_LOGIN ? View.GONE : View.VISIBLE);
                // The badge background is chosen from heroStar, the same value shown as its text.
                mSort.setBackgroundResource(SortBackgrounds.heroReaderSortBg(form.heroStar));
                mDetail.setVisibility(View.VISIBLE);
                mLogin.setVisibility(View.GONE);
                mRightInfo.setVisibility(form.heroAreaType == HeroAreaType.HERO_LOGIN ? View.VISIBLE : View.GONE);

                ImageProtocol.getInstance()
                      .loadUrl(form.img)
                      .transform(ImageProtocol.IDENTITY_TRANSFORM)
                      .tag(getTag())
                      .fit()
                      .into(mAvatar);
                // This listener is set on every full bind, even for an empty userNameHref, whose
                // value is then passed to scheduleClick as is.
                mAvatar.setOnClickListener(new UrlClickListener(form.userNameHref));
                mSort.setText(String.valueOf(form.heroStar));
                mName.setText(form.userAccount);
                mPoint.setText(HtmlUtils.fromHtml(form.statInfo, getTag()));
                // The level image loads without a placeholder, under the same tag as the avatar.
                ImageProtocol.getInstance()
                      .loadUrl(form.heroLevelImg)
                      .tag(getTag())
                      .into(mLevel);
                // The right-info text is replaced when non-empty and cleared otherwise. Its
                // visibility was already set above from the area type.
                if (!TextUtils.isEmpty(form.rightInfo)) {
                    mRightInfo.setText(HtmlUtils.fromHtml(form.rightInfo, getTag(), mOnURLSpanClickListener));
                    mRightInfo.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    mRightInfo.setText(null);
                }
            }
        }
    }

    /**
     * Captures one URL at bind time and forwards it to scheduleClick when the view is tapped.
     */
    private class UrlClickListener implements View.OnClickListener {

        private String url;

        public UrlClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(url, null);
        }
    }
}
