/*
 * Builds the view for each tab in a tab strip from a list of captions. Each caption holds a main
 * caption and a sub caption separated by a slash. The tab's index picks its caption, and a
 * recycled view is reused and refilled.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;
import com.obnoren.shop.R;

import java.util.List;

/**
 * 定义tab条中每个id名称所显示格式
 */
public class CaptionTabFactory extends TabBar.TabViewAdapter {

    private List<String> captions;

    /**
     * Tab index i reads element i, so the list needs an entry for every tab.
     */
    public CaptionTabFactory(List<String> captions) {
        this.captions = captions;
    }

    @Override
    public View configureTabView(Context context, TabBar.Tab tab, View convertView) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.tab_item_rfff_title_bar, null);
        }
        // The caption is split on "/". "Books/12" shows "Books" over "12", while "Books" alone
        // shows "Books" with "0" as the sub caption.
        String caption = captions.get(tab.getIndex());
        String[] split = TextUtils.split(caption, "\\/");
        TextView captionView = (TextView) convertView.findViewById(R.id.caption);
        captionView.setText(split != null && split.length >= 1 ? split[0] : "Unknown");
        TextView subCaptionView = (TextView) convertView.findViewById(R.id.sub_caption);
        subCaptionView.setText(split != null && split.length >= 2 ? split[1] : "0");
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;//设置tab的flap填充
        convertView.setLayoutParams(layoutParams);
        return convertView;
    }
}
