/*
 * Shows a header and a rotating set of short bulletin lines in a ViewFlipper, and each line opens
 * its own link when tapped. On each bind the old lines move into a private recycler and the in and
 * out animations are picked from the item's getTotal value. Their durations and the flip interval
 * are taken from the item, and one view is added per reply form. Flipping starts only when more
 * than one line is present.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.action.item.CommentListHolder;
import com.obnoren.protocol.binary.FormEntity.StyleForm13;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.List;

public class BulletinFlipperHolder extends ShopHolder {

    private static final int VIEW_TYPE_BULLETIN = 1;

    /**
     * Belongs to this holder alone, so views recycled in one bind are reused by obtainFlipItemView
     * in the next.
     */
    private final ViewRecycler mRecycler = new ViewRecycler();

    private TextView mIcon;
    private ViewFlipper mFlipper;

    public BulletinFlipperHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_bulletin, null));

        mIcon = (TextView) itemView.findViewById(R.id.icon);
        mFlipper = (ViewFlipper) itemView.findViewById(R.id.flipper);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        CommentListHolder bulletinItem = (CommentListHolder) item;

        mIcon.setText(HtmlUtils.fromHtml(bulletinItem.getTitle(), getTag(), mIcon));

        // Flipping stops before the children are swapped, so no timed advance runs while views are
        // being removed.
        mFlipper.stopFlipping();

        // The count is read once; recycling leaves the children attached, and removeAllViews then
        // detaches them all in one step.
        final int childCount = mFlipper.getChildCount();
        for (int i = 0; i < childCount; i++) {
            recycleView(mFlipper.getChildAt(i));
        }
        mFlipper.removeAllViews();

        Animation inAnimation;
        Animation outAnimation;
        // Example: a getTotal() of 2 gives bottom-in and top-out, while any value other than 1, 2
        // or 3 falls through to right-in and left-out.
        switch (bulletinItem.getTotal()) {
            case 1:
                inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_left_in);
                outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_right_out);
                break;
            case 2:
                inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_bottom_in);
                outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_top_out);
                break;
            case 3:
                inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_top_in);
                outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_bottom_out);
                break;
            default:
                inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_right_in);
                outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shop_bulletin_left_out);
                break;
        }

        // The duration is applied only to the children of an AnimationSet; an animation that is
        // not a set keeps the duration from its resource.
        long animationDuration = bulletinItem.getPageIndex();
        if (inAnimation != null && inAnimation instanceof AnimationSet) {
            final AnimationSet inAnimationSet = (AnimationSet) inAnimation;
            for (final Animation a : inAnimationSet.getAnimations()) {
                a.setDuration(animationDuration);
            }
        }
        if (outAnimation != null && outAnimation instanceof AnimationSet) {
            final AnimationSet outAnimationSet = (AnimationSet) outAnimation;
            for (final Animation a : outAnimationSet.getAnimations()) {
                a.setDuration(animationDuration);
            }
        }
        mFlipper.setInAnimation(inAnimation);
        mFlipper.setOutAnimation(outAnimation);
        mFlipper.setFlipInterval(bulletinItem.getPageSize());

        final List<StyleForm13> s13s = bulletinItem.getReplies();
        for (StyleForm13 s13 : s13s) {
            View view = obtainFlipItemView(s13.left, s13.leftHref);
            mFlipper.addView(view);
        }
        // A single line is shown without flipping and no replies leave the flipper empty, while
        // three replies, for example, start the rotation.
        if (s13s.size() > 1) {
            mFlipper.startFlipping();
        }
    }

    private View obtainFlipItemView(String content, String href) {
        View view = mRecycler.getRecycledView(VIEW_TYPE_BULLETIN);
        if (view == null) {
            view = View.inflate(getContext(), R.layout.flipper_item_shop_bulletin, null);
        }
        // Text and listener are reset on each call, because a recycled view still shows the
        // content of the last line it held.
        TextView flipText = (TextView) view.findViewById(R.id.text);
        flipText.setText(HtmlUtils.fromHtml(content, getTag()));
        view.setOnClickListener(new FlipItemClickListener(href));
        return view;
    }

    private void recycleView(View view) {
        mRecycler.addRecycledView(VIEW_TYPE_BULLETIN, view);
    }

    private class FlipItemClickListener implements View.OnClickListener {

        /**
         * Captured per line, so each view passes its own href to scheduleClick.
         */
        private String href;

        public FlipItemClickListener(String href) {
            this.href = href;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(href, null);
        }
    }
}
