/*
 * Shows a row of menu buttons, one per ActionFormItem child of a NodeGroupItem, built on a tab bar
 * whose tabs are all disabled, so taps arrive as disabled-tab events rather than selections.
 * MenuTabAdapter draws each button from the child's style form. Follow actions get an icon and
 * label from the user header form's follow type. Other buttons get a fixed message icon, a loaded
 * image or no image, plus the caption. MenuTabListener maps the tapped index back to the same list
 * and either reports a follow change through invokeChanged or dispatches the href through
 * scheduleUserDo.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.ActionFormItem;
import com.obnoren.protocol.action.item.NodeGroupItem;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverflowMenuHolder extends ShopHolder {

    private TabBar<Object> mTabBar;

    public OverflowMenuHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_menu_overflow, null));
        LinearTabStrip tabStrip = (LinearTabStrip) itemView.findViewById(R.id.tab_strip);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        tabStrip.setDividerDrawable(getContext().getResources().getDrawable(R.drawable.shop_title_divider));
        tabStrip.setDividerPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_title_divider_padding));
        mTabBar = TabBar.create(tabStrip);
    }

    @Override
    protected void bindItemUI(FormItem formItem) {
        // Clearing first lets a reused holder rebuild the buttons for a new item from scratch.
        mTabBar.clear();

        NodeGroupItem item = (NodeGroupItem) formItem;
        final List<FormItem> actionItems = item.getChildren();
        final List<ActionFormItem> items = new ArrayList<>();
        for (int i = 0; i < actionItems.size(); i++) {
            FormItem child = actionItems.get(i);
            // Every child is cast to ActionFormItem, so a child of any other type throws
            // ClassCastException here.
            items.add((ActionFormItem) child);
        }
        // The adapter and the listener share this one list, so tab index i refers to the same
        // child both when drawing and when handling a tap.
        mTabBar.setTabViewFactory(new MenuTabAdapter(items));
        for (int i = 0; i < actionItems.size(); i++) {
            TabBar.Tab tab = mTabBar.createTab();
            tab.setEnabled(false); // enabled is false, tab become an action button.
            mTabBar.addTab(tab);
        }
        mTabBar.setTabListener(new MenuTabListener(items));
    }

    class MenuTabAdapter extends TabBar.TabViewAdapter {

        private List<ActionFormItem> items;

        public MenuTabAdapter(List<ActionFormItem> items) {
            this.items = items;
        }

        @Override
        public View configureTabView(Context context, TabBar.Tab tab, View convertView) {
            // A null convertView is inflated from the button layout; a non-null one is reused as
            // it is.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.tab_item_overflow_menu, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            TextView textView = (TextView) convertView.findViewById(R.id.text);

            ActionFormItem actionFormItem = items.get(tab.getIndex());
            FormEntity.StyleForm7 form = actionFormItem.getForm();
            // Follow buttons depend on the user header form: FOLLOW_ADD, FOLLOW_EARLY and
            // FOLLOW_EACH each pick their own icon and label, and any other follow type keeps the
            // add defaults set just above the switch.
            if (ActionUrls.parseUserDoType(form.href) == NdDataConst.FrameUserDoType.CHAT_FOLLOW) {
                FormEntity.StyleForm form21 = actionFormItem.findForm(NdDataConst.FormStyle.USER_HEADER);
                if (form21 != null && form21 instanceof FormEntity.StyleForm21) {
                    FormEntity.StyleForm21 styleForm21 = (FormEntity.StyleForm21) form21;

                    int image = R.drawable.chat_menu_follow_add;
                    int hint = R.string.chat_menu_follow_add;
                    switch (styleForm21.followType) {
                        case FOLLOW_ADD:
                            image = R.drawable.chat_menu_follow_add;
                            hint = R.string.chat_menu_follow_add;
                            break;
                        case FOLLOW_EARLY:
                            image = R.drawable.chat_menu_follow_early;
                            hint = R.string.chat_menu_follow_early;
                            break;
                        case FOLLOW_EACH:
                            image = R.drawable.chat_menu_follow_each;
                            hint = R.string.chat_menu_follow_each;
                            break;
                    }
                    imageView.setImageResource(image);
                    textView.setText(hint);
                }
            } else {
                // For non-follow buttons, a read-user-message href shows the fixed message icon.
                // Otherwise a non-empty image URL is loaded under this holder's tag. With neither,
                // the image view is set to GONE so it takes no space.
                if (ActionUrls.isReadUserMessageUrl(form.href)) {
                    imageView.setImageResource(R.drawable.chat_overflow_msg);
                    imageView.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(form.img)) {
                    ImageProtocol.getInstance().loadUrl(form.img)
                            .tag(getTag())
                            .into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
                textView.setText(form.caption);
            }
            // Every button is given the same layout weight of 1, replacing whatever layout params
            // the view had before.
            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            convertView.setLayoutParams(layoutParams);
            return convertView;
        }
    }

    class MenuTabListener implements TabBar.TabListener<Object> {

        private List<ActionFormItem> items;

        public MenuTabListener(List<ActionFormItem> items) {
            this.items = items;
        }

        @Override
        public void onTabSelected(TabBar.Tab tab, boolean fromSystem, Object param) {

        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean fromSystem, Object param) {

        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean fromSystem, Object param) {

        }

        /**
         * Because every tab is disabled, this is the tap handler: a follow href goes to
         * invokeChanged with the CHAT_FOLLOW code, and every other href goes to scheduleUserDo
         * with an empty parameter map.
         */
        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean fromSystem, Object param) {
            ActionFormItem actionFormItem = items.get(tab.getIndex());
            FormEntity.StyleForm7 form = actionFormItem.getForm();
            switch (ActionUrls.parseUserDoType(form.href)) {
                case CHAT_FOLLOW:
                    invokeChanged(actionFormItem, NdDataConst.FrameUserDoType.CHAT_FOLLOW.value);
                    break;
                default:
                    scheduleUserDo(form.href, Collections.emptyMap());
                    break;
            }
        }
    }
}
