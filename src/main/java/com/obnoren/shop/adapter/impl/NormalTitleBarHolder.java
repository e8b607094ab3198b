/*
 * Binds a title bar of tabs, one per child action group of a ChildNodeList, with an optional
 * overflow text link beside them. Each bind clears the tab bar, builds captions from the groups'
 * root view contexts for a TitleBarTabFactory, adds one tab per group, then installs a listener
 * and selects the tab at the item's getSize() index. Selecting a tab points the overflow link at
 * that group's first action and, for selections flagged fromSystem, writes the choice back into
 * the item and notifies the adapter.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ViewContext;
import com.obnoren.protocol.action.item.ChildNodeList;
import com.obnoren.shop.R;

import java.util.ArrayList;
import java.util.List;

public class NormalTitleBarHolder extends TitleBarHolder {

    private TabBar<Object> mTabBar;
    private TextView mOverflowView;

    /**
     * Dividers are drawn only between tabs, inset by the configured padding; the overflow link
     * starts hidden until a selected group supplies a key.
     */
    public NormalTitleBarHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_normal_title_bar, null));
        LinearTabStrip tabStrip = (LinearTabStrip) itemView.findViewById(R.id.tab_strip);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        tabStrip.setDividerDrawable(getContext().getResources().getDrawable(R.drawable.shop_title_divider));
        tabStrip.setDividerPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_title_divider_padding));
        mTabBar = TabBar.create(tabStrip);

        mOverflowView = (TextView) itemView.findViewById(R.id.overflow);
        mOverflowView.setVisibility(View.GONE);
    }

    @Override
    protected void bindItemUI(FormItem formItem) {
        // Reset before rebuilding so a reused holder drops the previous item's tabs and overflow
        // link.
        mOverflowView.setVisibility(View.GONE);
        mTabBar.clear();

        ChildNodeList item = (ChildNodeList) formItem;
        final List<ActionGroup> actionGroups = item.getChildren();
        final int sizeActionGroup = actionGroups.size();
        List<String> captions = new ArrayList<>();
        for (ActionGroup actionGroup : actionGroups) {
            ViewContext viewContext = actionGroup.getRoot();
            // A group without a root still gets an empty caption, which keeps the caption list
            // index-aligned with the tabs added below.
            captions.add(viewContext != null ? viewContext.getCaption() : "");
        }
        // The second argument is true only when there are at least two groups.
        mTabBar.setTabViewFactory(new TitleBarTabFactory(captions, sizeActionGroup > 1, item.getEnabled()));
        for (int i = 0; i < actionGroups.size(); i++) {
            TabBar.Tab tab = mTabBar.createTab();
            mTabBar.addTab(tab);
        }
        mTabBar.setTabListener(new TabSelectListener(item));
        mTabBar.selectTab(item.getSize(), false);
    }

    class TabSelectListener implements TabBar.TabListener<Object> {

        private ChildNodeList titleBar;

        public TabSelectListener(@NonNull ChildNodeList titleBar) {
            this.titleBar = titleBar;
        }

        @Override
        public void onTabSelected(TabBar.Tab tab, boolean fromSystem, Object param) {
            // Only selections flagged fromSystem change the item: applyState records the tab
            // index, and the result of advanceState is passed with this row's adapter position to
            // notifyInternalChanged.
            if (fromSystem) {
                titleBar.applyState(tab.getIndex());
                notifyInternalChanged(getAdapterPosition(), titleBar.advanceState());
            }
            final ActionGroup child = titleBar.getChild(tab.getIndex());
            if (child != null) {
                final ActionState action = child.getAction(0);
                // The overflow link follows the first action of the selected group and is hidden
                // when that action's key is empty; when the group or its first action is null, the
                // link is left as it was.
                if (action != null && mOverflowView != null) {
                    mOverflowView.setText(action.getKey());
                    mOverflowView.setVisibility(TextUtils.isEmpty(action.getKey()) ? View.GONE : View.VISIBLE);
                    mOverflowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scheduleClick(action.getUrl(), null);
                        }
                    });
                }
            }
        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean fromSystem, Object param) {

        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean fromSystem, Object param) {

        }

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean fromSystem, Object param) {

        }
    }
}
