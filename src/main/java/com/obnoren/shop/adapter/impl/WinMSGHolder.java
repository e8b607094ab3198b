/*
 * Binds a text block in one of three modes: raw HTML with clickable links, a title and subtitle
 * over an introduction, or an introduction alone that collapses to three lines with a toggle.
 * Tapping a link passes its href to scheduleClick. Clicking the toggle marks the item active and
 * reports the change, so the collapsed state lives on the Form5Item rather than in the holder.
 * Every branch sets visibility and listeners explicitly, because a recycled holder keeps the state
 * of its last bind.
 */
package com.obnoren.shop.adapter.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.obnoren.html.HtmlUtils;
import com.obnoren.html.LinkSpan;
import com.obnoren.protocol.binary.FormEntity.StyleForm5;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.Form5Item;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

/**
 * [店铺UI]包含格式文本UI holder
 */
public class WinMSGHolder extends ShopHolder {

    /**
     * The collapse threshold: an introduction longer than this many lines is cut to it and gets a
     * toggle.
     */
    private static final int MAX_LINE_COUNT = 3;

    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mContent;
    private View mIntroduce;
    private TextView mIntroContent;

    private TextView mIntroToggle;

    private LinkSpan.LinkClickListener mOnURLSpanClickListener = new LinkSpan.LinkClickListener() {
        @Override
        public void onLinkClick(View view, String href) {
            scheduleClick(href, null);
        }
    };

    public WinMSGHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_win_msg, null));
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mSubTitle = (TextView) itemView.findViewById(R.id.sub_title);
        mContent = (TextView) itemView.findViewById(R.id.content);
        mIntroduce = itemView.findViewById(R.id.introduce);
        mIntroContent = (TextView) itemView.findViewById(R.id.intro_content);
        mIntroToggle = (TextView) itemView.findViewById(R.id.intro_toggle);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void bindItemUI(FormItem item) {
        Form5Item form5Item = (Form5Item) item;
        StyleForm5 form = form5Item.getForm();
        // Non-empty innerHtml takes priority over the title, subtitle and introduction, which are
        // all hidden.
        if (!TextUtils.isEmpty(form.innerHtml)) {
            mTitle.setVisibility(View.GONE);
            mSubTitle.setVisibility(View.GONE);
            mIntroduce.setVisibility(View.GONE);
            mContent.setVisibility(View.VISIBLE);
            CharSequence spanned = HtmlUtils.trimSpannable(
                    HtmlUtils.fromHtml(form.innerHtml, getTag(), mOnURLSpanClickListener, mContent));
            mContent.setText(spanned);
            // LinkMovementMethod makes the link spans in the text respond to taps.
            mContent.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mIntroduce.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(form.title) && TextUtils.isEmpty(form.subTitle)) {
                mTitle.setVisibility(View.GONE);
                mSubTitle.setVisibility(View.GONE);
                mIntroContent.setText(form.introduce);
                // Inactive means collapsed, so the text is measured to decide whether collapsing
                // is needed.
                if (!form5Item.isActive()) {
                    mIntroContent.setMaxLines(Integer.MAX_VALUE);
                    // Lines are counted by laying the text out at the display width minus the text
                    // view's horizontal padding, not at the view's measured width.
                    int widthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
                    widthPixels -= mIntroContent.getPaddingLeft();
                    widthPixels -= mIntroContent.getPaddingRight();
                    // The line spacing getters need API 16; older devices use a multiplier of 1
                    // and extra spacing of 0.
                    float spacingmult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                            mIntroContent.getLineSpacingMultiplier() : 1;
                    float spacingadd = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                            mIntroContent.getLineSpacingExtra() : 0;
                    StaticLayout layout = new StaticLayout(form.introduce, mIntroContent.getPaint(),
                            widthPixels, Layout.Alignment.ALIGN_NORMAL, spacingmult, spacingadd, true);
                    // Example: text needing 5 lines shows 3 with the toggle visible. Text needing
                    // 3 or fewer lines shows in full, with no toggle and no listener.
                    mIntroContent.setMaxLines(layout.getLineCount() > MAX_LINE_COUNT ? MAX_LINE_COUNT :
                            Integer.MAX_VALUE);
                    mIntroToggle.setVisibility(layout.getLineCount() > MAX_LINE_COUNT ?
                            View.VISIBLE : View.GONE);
                    mIntroToggle.setOnClickListener(layout.getLineCount() > MAX_LINE_COUNT ?
                            new IntroToggleListener(form5Item) : null);
                } else {
                    // Active means already expanded: the full text is shown and there is no
                    // toggle.
                    mIntroContent.setMaxLines(Integer.MAX_VALUE);
                    mIntroToggle.setVisibility(View.GONE);
                    mIntroToggle.setOnClickListener(null);
                }
            } else {
                // The title and subtitle each show only if non-empty, and the introduction is
                // never collapsed in this mode.
                mTitle.setText(form.title);
                mTitle.setVisibility(TextUtils.isEmpty(form.title) ? View.GONE : View.VISIBLE);
                mSubTitle.setText(form.subTitle);
                mSubTitle.setVisibility(TextUtils.isEmpty(form.subTitle) ? View.GONE : View.VISIBLE);
                mIntroContent.setText(form.introduce);
                mIntroContent.setMaxLines(Integer.MAX_VALUE);
                mIntroToggle.setVisibility(View.GONE);
                mIntroToggle.setOnClickListener(null);
            }
            mContent.setVisibility(View.GONE);
        }
    }

    private class IntroToggleListener implements View.OnClickListener {

        private Form5Item form;

        public IntroToggleListener(Form5Item form) {
            this.form = form;
        }

        @Override
        public void onClick(View v) {
            if (form != null) {
                form.setActive(true);
                // Sets the item active so the next bind takes the expanded branch. It then reports
                // the change for this holder's adapter position, with the item's computed state.
                notifyInternalChanged(getAdapterPosition(), form.computeState());
            }
        }
    }
}
