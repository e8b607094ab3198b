/*
 * Displays one hot-search entry: a numbered hint badge, the keyword, a times label and an optional
 * icon, all from an inflated layout. The setters fill these views directly. onMeasure adds a
 * second layout pass. It measures the keyword container at its natural width and, when that is
 * wider than this row, gives the left spacer weight 1 before measuring again.
 */
package com.obnoren.shop.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoren.shop.R;

public class ShopHotSearchView extends LinearLayout {
    private LinearLayout keyContainer;
    private View leftSpacer;
    private TextView hintView;
    private TextView keywordView;
    private View rightSpacer;
    private TextView timesView;

    private View iconView;

    public ShopHotSearchView(Context context) {
        super(context);
        initViews();
    }

    public ShopHotSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.shop_hero_hot_search_view, this);

        keyContainer = (LinearLayout) findViewById(R.id.hot_key_container);
        leftSpacer = findViewById(R.id.leftSpacer);
        hintView = (TextView) findViewById(R.id.hint);
        keywordView = (TextView) findViewById(R.id.keyword);
        rightSpacer = findViewById(R.id.rightSpacer);
        timesView = (TextView) findViewById(R.id.times);

        iconView = findViewById(R.id.icon);
    }

    /**
     * hit is shown as text on the badge. Zero or negative counts hide the badge with GONE, so it
     * takes no space.
     */
    public void setHint(int hit, @DrawableRes int drawableResId) {
        hintView.setBackgroundResource(drawableResId);
        hintView.setText(String.valueOf(hit));
        hintView.setVisibility(hit > 0 ? View.VISIBLE : View.GONE);
    }

    public void setKeyword(String keyword) {
        keywordView.setText(keyword);
    }

    public void setTimes(String times) {
        timesView.setText(times);
    }

    public void setIcon(boolean isVariExtra) {
        // INVISIBLE keeps the icon's space, so the rest of the row does not shift when it toggles.
        iconView.setVisibility(isVariExtra ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // If the layout has no hot_key_container, the first measure pass stands.
        if (keyContainer == null) return;

        // Measured apart from the parent's constraints, so its measured width is what the keyword
        // row would need on its own.
        measureView(keyContainer);

        // calculate spacers
        ViewGroup.LayoutParams layoutParams = leftSpacer.getLayoutParams();
        // Only LinearLayout params carry a weight; any other kind leaves the first-pass result in
        // place.
        if (layoutParams == null || !(layoutParams instanceof LinearLayout.LayoutParams)) {
            return;
        }

        LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams) layoutParams;
        // Example: a container needing 400 px in a 300 px row gets weight 1; at 250 px the weight
        // is 0.
        spacerParams.weight = keyContainer.getMeasuredWidth() > getMeasuredWidth() ? 1 : 0;
        leftSpacer.setLayoutParams(spacerParams);

        // measure it's self again with spacers
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void measureView(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // With a parent spec of 0 (unspecified, size 0), a fixed pixel width in lp gives an exact
        // spec of that width. match_parent or wrap_content leave the width unbounded.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        // Positive heights are taken exactly; match_parent, wrap_content or zero fall back to an
        // unbounded height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
}
