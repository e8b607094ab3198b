/*
 * Shows the hot-search header as a strip of tabs, one per child group of the bound title node,
 * plus an overflow link for the selected child. Each bind resets the strip and installs a
 * TabLabelAdapter over the child list and a TabSelectionListener tied to that node. An animated
 * selection writes the index back into the node and notifies the adapter, and every selection
 * refreshes the overflow text, visibility and click target from that child's first action.
 */
package com.obnoren.search.adapter.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.protocol.action.item.ChildNodeList;
import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ViewContext;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.impl.TitleBarHolder;

import java.util.List;

public class HotSearchTitleBarHolder extends TitleBarHolder {

    private LinearTabStrip mTabStrip;
    private TabBar<Object> mTabBar;

    private TextView mOverflowView;

    public HotSearchTitleBarHolder(Context context) {
        super(View.inflate(context, R.layout.item_search_title_bar, null));
        // Dividers appear only between tabs, never at either end of the strip.
        mTabStrip = (LinearTabStrip) itemView.findViewById(R.id.tab_strip);
        mTabStrip.setShowDividers(LinearLayoutCompat.SHOW_DIVIDER_MIDDLE);
        mTabStrip.setDividerDrawable(getContext().getResources().getDrawable(R.drawable.shop_title_divider));
        mTabStrip.setDividerPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_title_divider_padding));
        mTabBar = TabBar.create(mTabStrip);
        mOverflowView = (TextView) itemView.findViewById(R.id.overflow);
        mOverflowView.setVisibility(View.GONE);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        // A recycled holder may still show the previous item's overflow link and tabs, so both are
        // reset before the strip is rebuilt.
        mOverflowView.setVisibility(View.GONE);
        mTabBar.clear();
        ChildNodeList titleItem = (ChildNodeList) item;
        List<ActionGroup> children = titleItem.getChildren();
        mTabBar.setTabViewFactory(new TabLabelAdapter(children));
        for (ActionGroup group : children) {
            // 未过滤未启用状态的子级
            TabBar.Tab tab = mTabBar.createTab();
            mTabBar.addTab(tab);
        }
        TabSelectionListener listener = new TabSelectionListener(titleItem);
        mTabBar.setTabListener(listener);
        // Passing false for animate means that, if the listener is called here, it only refreshes
        // the overflow view and writes nothing back to the node.
        mTabBar.selectTab(titleItem.getSize(), false);
    }

    class TabSelectionListener implements TabBar.TabListener<Object> {

        private ChildNodeList titleItem;

        public TabSelectionListener(@NonNull ChildNodeList parentNode) {
            titleItem = parentNode;
        }

        @Override
        public void onTabSelected(TabBar.Tab tab, boolean animate, Object argument) {
            int index = tab.getIndex();
            // Only animated selections write the index into the node and notify the adapter at
            // this holder's position; the non-animated selection made during bind skips both.
            if (animate) {
                titleItem.applyState(index);
                notifyInternalChanged(getAdapterPosition(), 0);// 同步FormView
            }
            ActionGroup group = titleItem.getChild(index);
            if (group != null) {
                ActionState groupOnlyState = group.getAction(0);
                if (groupOnlyState != null && mOverflowView != null) {
                    mOverflowView.setText(groupOnlyState.getKey());
                    // Shown only when both the key and the URL are non-empty; for example, a
                    // section with an empty more-URL keeps the link hidden even though its text
                    // was set.
                    mOverflowView.setVisibility(TextUtils.isEmpty(groupOnlyState.getKey()) || TextUtils.isEmpty(groupOnlyState.getUrl()) ? View.GONE : View.VISIBLE);
                    mOverflowView.setOnClickListener(HotSearchTitleBarHolder.this.new TitleClickListener(groupOnlyState.getUrl()));
                }
            }
        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean animate, Object argument) {

        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean animate, Object argument) {

        }

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean animate, Object argument) {

        }
    }

    class TabLabelAdapter extends TabBar.TabViewAdapter {

        private List<ActionGroup> labels;

        public TabLabelAdapter(List<ActionGroup> labels) {
            this.labels = labels;
        }

        @Override
        public View configureTabView(Context context, TabBar.Tab tab, View view) {
            if (view == null) {
                view = View.inflate(context, R.layout.tab_item_hot_search_title, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            // Looks up the label by tab index, so the tab count must not exceed the list size; a
            // group without a root context gets an empty caption.
            ViewContext vc = labels.get(tab.getIndex()).getRoot();
            textView.setText(vc != null ? vc.getCaption() : "");
            view.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            return view;
        }
    }
}
