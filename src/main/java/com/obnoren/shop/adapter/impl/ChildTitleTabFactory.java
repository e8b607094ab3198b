/*
 * Builds tab views whose label is the title of the child at the tab's index. Tabs are stretched to
 * share spare width only when fillWidth is set. A recycled view is reused, and only its text and
 * layout params are replaced.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;
import com.obnoren.protocol.binary.FormEntity.StyleForm21.Child;
import com.obnoren.shop.R;

import java.util.Arrays;
import java.util.List;

/**
 * 定义tab条中每个id名称所显示格式
 */
public class ChildTitleTabFactory extends TabBar.TabViewAdapter{

    private List<Child> children;
    private boolean fillWidth;

    private static final int[] CONTROL_ATTRS = new int[]{
            R.attr.controlBackground
    };

    static {
        Arrays.sort(CONTROL_ATTRS);
    }

    /**
     * With fillWidth true, each tab gets weight 1 so the tabs split the strip's spare width; with
     * false, each tab keeps the width of its wrapped text.
     */
    public ChildTitleTabFactory(List<Child> children, boolean fillWidth){
        this.children = children;
        this.fillWidth = fillWidth;
    }

    @Override
    public View configureTabView(Context context, TabBar.Tab tab, View convertView) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.activity_normal_follow_fans_tab_factory, null);
        }
        //设置tab item的标题显示
        TextView text = (TextView) convertView.findViewById(R.id.text);
        // The tab index maps straight into children, so the list needs one entry per tab.
        text.setText(children.get(tab.getIndex()).title);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);
        //设置tab的flap填充
        if (fillWidth) {
            layoutParams.weight = 1;
        }
        convertView.setLayoutParams(layoutParams);
        return convertView;
    }
}
