/*
 * Fills a recommended-book row from a PayActionItem's StyleForm4: cover, HTML-formatted title and
 * subtitle, brief, rank badge and an optional right-hand info area, with a tap on the whole row
 * opening the form's href. The FormItem override only extracts the form and delegates to the
 * overload taking a StyleForm4. That overload sets or clears each click listener and visibility it
 * manages on every call.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.PayActionItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

public class RecommendDetailHolder extends ShopHolder {

    private View mBookCoverBG;
    private ImageView mBookCover;
    private TextView mBookName;
    private TextView mBookAuthor;
    private TextView mBookBrief;
    private TextView mSort;
    private View mRightInfo;
    private TextView mRightText;

    public RecommendDetailHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_recommend_detail, null));
        mBookCoverBG = itemView.findViewById(R.id.book_cover_bg);
        mBookCover = (ImageView) itemView.findViewById(R.id.book_cover);
        mBookName = (TextView) itemView.findViewById(R.id.book_name);
        mBookAuthor = (TextView) itemView.findViewById(R.id.book_author);
        mBookBrief = (TextView) itemView.findViewById(R.id.book_brief);
        mSort = (TextView) itemView.findViewById(R.id.sort);
        mRightInfo = itemView.findViewById(R.id.right_info);
        mRightText = (TextView) itemView.findViewById(R.id.right_text);
    }

    @Override
    protected void bindItemUI(FormItem formItem) {
        PayActionItem item = (PayActionItem) formItem;
        FormEntity.StyleForm4 styleForm4 = item.getForm();
        bindItemUI(styleForm4);
    }

    void bindItemUI(FormEntity.StyleForm4 styleForm4) {

        // The cover background is hidden when the image URL is empty; the load request is made in
        // either case.
        mBookCoverBG.setVisibility(!TextUtils.isEmpty(styleForm4.img) ? View.VISIBLE : View.GONE);
        ImageProtocol.getInstance().loadUrl(styleForm4.img)
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.book_cover_placeholder_big)
                .tag(getTag()).fit()
                .into(mBookCover);

        mBookName.setText(HtmlUtils.fromHtml(styleForm4.title, getTag()));
        mBookAuthor.setText(HtmlUtils.fromHtml(styleForm4.subTitle, getTag()));
        mBookBrief.setText(styleForm4.introduce);
        // The brief gets three lines when there is no subtitle and two when there is one.
        mBookBrief.setMaxLines(!TextUtils.isEmpty(styleForm4.subTitle) ? 2 : 3);
        // The badge background and text are set even for a sort of 0 or below; the visibility
        // check after them hides the badge in that case.
        mSort.setBackgroundResource(SortBackgrounds.topTxtSortBg(styleForm4.sort));
        mSort.setText(String.valueOf(styleForm4.sort));
        mSort.setVisibility(styleForm4.sort > 0 ? View.VISIBLE : View.GONE);
        // The right-hand area shows when either field is set, preferring rightInfo's text over
        // rightIcon's; both are parsed as HTML.
        if (!TextUtils.isEmpty(styleForm4.rightIcon) || !TextUtils.isEmpty(styleForm4.rightInfo)) {
            if (!TextUtils.isEmpty(styleForm4.rightInfo)) {
                mRightText.setText(HtmlUtils.fromHtml(styleForm4.rightInfo, getTag()));
            } else {
                mRightText.setText(HtmlUtils.fromHtml(styleForm4.rightIcon, getTag()));
            }
            mRightInfo.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(styleForm4.rightAction)) {
                NdDataConst.FrameUserDoType type;
                // An AUTO_PAY action is handled in place through invokeChanged with the type's
                // value; any other non-empty action is opened as a URL.
                if ((type = ActionUrls.parseUserDoType(styleForm4.rightAction)) == NdDataConst.FrameUserDoType.AUTO_PAY) {
                    mRightInfo.setOnClickListener(new ChangedClickListener(type.value));
                } else {
                    mRightInfo.setOnClickListener(new DetailUrlClickListener(styleForm4.rightAction));
                }
            } else {
                mRightInfo.setOnClickListener(null);
            }
        } else {
            mRightInfo.setVisibility(View.GONE);
            mRightInfo.setOnClickListener(null);
        }
        // Set on every bind, so a tap on the row targets the current form's href.
        bindItemClickListener(new DetailUrlClickListener(styleForm4.href));
    }

    private class DetailUrlClickListener implements View.OnClickListener {

        private String target;

        public DetailUrlClickListener(String target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(target, null);
        }
    }

    /**
     * Sends the stored user-do code to invokeChanged instead of opening a URL.
     */
    private class ChangedClickListener implements View.OnClickListener {

        private int type;

        public ChangedClickListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            invokeChanged(type);
        }
    }
}
