/*
 * Builds title tabs from a list of strings, with an optional themed background and underline, and
 * an option to give every tab equal width. Each call rewrites the background, text, underline
 * visibility, underline rules and layout params, because a recycled view may carry settings from
 * another tab.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;
import com.obnoren.shop.R;

import java.util.Arrays;
import java.util.List;

public class TitleBarTabFactory extends TabBar.TabViewAdapter {

    private List<String> titles;
    private boolean showUnderline;
    private boolean equalWeight;

    /**
     * Sorted once so that binarySearch in configureTabView can find the attribute's index, which
     * is also its index in the TypedArray.
     */
    private static final int[] CONTROL_ATTRS = new int[]{
            R.attr.controlBackground
    };

    static {
        Arrays.sort(CONTROL_ATTRS);
    }

    public TitleBarTabFactory(List<String> titles, boolean showUnderline, boolean equalWeight) {
        this.titles = titles;
        this.showUnderline = showUnderline;
        this.equalWeight = equalWeight;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View configureTabView(Context context, TabBar.Tab tab, View convertView) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.tab_item_shop_title_bar, null);
        }
        if (showUnderline) {
            // The background comes from the current theme's controlBackground attribute, and the
            // TypedArray is recycled right after the read.
            TypedArray ta = context.obtainStyledAttributes(CONTROL_ATTRS);
            Drawable drawable = ta.getDrawable(Arrays.binarySearch(CONTROL_ATTRS, R.attr.controlBackground));
            ta.recycle();
            convertView.setBackgroundDrawable(drawable);
        } else {
            // Cleared so that a reused view which earlier showed an underline keeps no background.
            convertView.setBackgroundDrawable(null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setText(titles.get(tab.getIndex()));
        View underLine = convertView.findViewById(R.id.under_line);
        underLine.setVisibility(showUnderline ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) underLine.getLayoutParams();
        // A rule target of 0 removes the alignment, so with equal widths the underline uses its
        // own layout width instead of following the text. Otherwise it spans exactly the text's
        // width.
        if (equalWeight) {
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.text);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.text);
        }
        underLine.setLayoutParams(layoutParams);
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);
        if (equalWeight) {
            params.weight = 1;
        }
        convertView.setLayoutParams(params);
        return convertView;
    }
}
