/*
 * Binds a user shop header: padding from the item's bounds, the avatar, nickname, honor HTML and a
 * row of tabs, one per child entry. The tabs are created disabled. The listener maps a
 * disabled-tab event back to its child by index and hands the child's href to scheduleClick. The
 * factory and the listener hold the same children list, which keeps tab indexes, titles and hrefs
 * aligned.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.binary.FormEntity.StyleForm21;
import com.obnoren.protocol.binary.FormEntity.StyleForm21.Child;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.Form21Item;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.List;

/**
 * [店铺UI]个人店铺的头部信息 holder
 */
public class UserHeaderHolder extends ShopHolder {

    private View mContainerInset;
    private ImageView mAvatar;
    private TextView mNickName;
    private TextView mHonorInfo;
    private TabBar<Object> mTabBar;

    /**
     * The placeholder avatar is loaded at construction, so the view shows it before the first
     * bind.
     */
    public UserHeaderHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_user_header, null));
        mContainerInset = itemView.findViewById(R.id.container_inset);
        mAvatar = (ImageView) itemView.findViewById(R.id.avatar);
        ImageProtocol.getInstance()
                .loadResource(R.drawable.avatar_placeholder_big)
                .transform(ImageProtocol.IDENTITY_TRANSFORM)
                .into(mAvatar);//头像图片加载
        mNickName = (TextView) itemView.findViewById(R.id.nick_name);
        mHonorInfo = (TextView) itemView.findViewById(R.id.honor_info);
        mTabBar = TabBar.create((LinearTabStrip) itemView.findViewById(R.id.tab_strip));
    }

    @Override
    protected void bindItemUI(FormItem item) {
        // Tabs from a previous bind are removed first. Otherwise a reused holder would append new
        // tabs after the old ones, and the indexes would no longer match children.
        mTabBar.clear();
        Form21Item form21Item = (Form21Item) item;
        Rect bounds = form21Item.getBounds();
        // Missing bounds mean no inset: all four paddings become 0.
        int left = bounds != null ? bounds.left : 0;
        int top = bounds != null ? bounds.top : 0;
        int right = bounds != null ? bounds.right : 0;
        int bottom = bounds != null ? bounds.bottom : 0;
        mContainerInset.setPadding(left, top, right, bottom);
        StyleForm21 form = form21Item.getForm();
        ImageProtocol.getInstance()
                .loadUrl(form.headImgUrl)
                .transform(ImageProtocol.IDENTITY_TRANSFORM)
                .tag(getTag())
                .fit()
                .into(mAvatar);//用户头像
        mNickName.setText(form.nickName);//用户昵称
        mHonorInfo.setText(HtmlUtils.fromHtml(form.honorHtml, getTag(), mHonorInfo));
        List<Child> children = form.childList;//用户其他信息[即用户头部的子item]
        mTabBar.setTabViewFactory(new ChildTitleTabFactory(children, true));
        // One tab per child, in list order, so tab i stands for children.get(i). An empty list
        // leaves the strip with no tabs.
        for (Child child : children) {
            TabBar.Tab tab = mTabBar.createTab();
            // Since every tab is disabled, onTabDisabled is the only callback in the listener that
            // does anything.
            tab.setEnabled(false);
            mTabBar.addTab(tab);
        }
        ChildTabListener listener = new ChildTabListener(children);
        mTabBar.setTabListener(listener);
    }

    class ChildTabListener implements TabBar.TabListener<Object>{

        private List<Child> children;

        public ChildTabListener(List<Child> children){
            this.children = children;
        }

        @Override
        public void onTabSelected(TabBar.Tab tab, boolean fromUser, Object custom) {
            //nothing
        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean isReselect, Object custom) {
            //nothing
        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean fromUser, Object custom) {
            //nothing
        }

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean fromUser, Object custom) {
            // Looks up the child by tab index and forwards its href to scheduleClick with no extra
            // data.
            Child c = children.get(tab.getIndex());
            scheduleClick(c.href, null);
        }
    }
}
