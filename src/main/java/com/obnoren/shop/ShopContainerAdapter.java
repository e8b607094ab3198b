/*
 * Feeds a FragmentStatePagerAdapter with one ShopTabFragment per ShopTab in the current list. The
 * collaborators given through the setters are copied into each page when the pager asks for it, so
 * they must be set before pages are created. Each page's arguments carry the tab's url, a
 * cache-first flag of true and its position, which that fragment later turns into its refresh
 * event names.
 */
package com.obnoren.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;

import java.util.List;

import com.obnoren.protocol.image.CacheKeyCreator;

public class ShopContainerAdapter extends FragmentStatePagerAdapter {
    private List<ShopTab> mShopTabs;
    private ActionHandler mUserLoginChecker;
    private ActionParser mHrefParser;
    private Transformer mUrlCreator;
    private CacheKeyCreator mCacheKeyCreator;
    private FormActionListener mFormClickListener;

    public ShopContainerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTabs(List<ShopTab> shopTabs) {
        // Only keeps the reference; nothing here tells the pager that the list changed.
        mShopTabs = shopTabs;
    }

    public void setUserLoginChecker(ActionHandler userLoginChecker) {
        this.mUserLoginChecker = userLoginChecker;
    }

    public void setHrefParser(ActionParser hrefParser) {
        this.mHrefParser = hrefParser;
    }

    public void setUrlCreator(Transformer urlCreator) {
        this.mUrlCreator = urlCreator;
    }

    public void setCacheKeyCreator(CacheKeyCreator cacheKeyCreator) {
        this.mCacheKeyCreator = cacheKeyCreator;
    }

    public void setFormClickListener(FormActionListener clickListener) {
        this.mFormClickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so getItem is never reached without tabs.
        return (mShopTabs != null) ? mShopTabs.size() : 0;
    }

    @Override
    public Fragment getItem(int i) {
        // A new fragment is built on every call and receives the adapter's current collaborators,
        // which may be null if a setter was never called.
        ShopTabFragment shopFragment = new ShopTabFragment();
        shopFragment.setUserLoginChecker(mUserLoginChecker);
        shopFragment.setHrefParser(mHrefParser);
        shopFragment.setUrlCreator(mUrlCreator);
        shopFragment.setCacheKeyCreator(mCacheKeyCreator);
        shopFragment.setFormClickListener(mFormClickListener);

        ShopTab shopTab = mShopTabs.get(i);
        Bundle bundle = new Bundle();
        bundle.putString("shop_url", shopTab.getUrl());
        bundle.putBoolean("cache_first", true);
        // The position becomes the tab's refresh channel: page 2 listens for "ACTION_REFRESH_2".
        bundle.putInt("tab_index", i);
        shopFragment.setArguments(bundle);

        return shopFragment;
    }
}
