/*
 * Base holder for a paging row with a dot indicator. A subclass supplies the PagerAdapter through
 * createAdapter. This class builds one indicator tab per page and keeps the selected dot in step
 * with the current page. Height, looping, auto scroll and interval are set through the setters,
 * which pass their values to the AutoLoopViewPager.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.talvevik.android.support.v4.view.AutoLoopViewPager;
import com.talvevik.android.support.widget.ViewRecycler;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

public abstract class ViewPagerHolder extends ShopHolder {

    /**
     * The same recycler is handed to every createAdapter call, across all binds of this holder.
     */
    private final ViewRecycler mViewRecycler = new ViewRecycler();

    private AutoLoopViewPager mViewPager;
    private LinearTabStrip mTabStrip;
    private TabBar<Object> mTabBar;

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //nothing
        }

        @Override
        public void onPageSelected(int position) {
            // The listener is registered before mTabBar is assigned in the constructor, so this
            // check covers a page event in that gap.
            if (mTabBar != null) {
                mTabBar.selectTab(position, false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //nothing
        }
    };

    private TabBar.TabViewFactory mIndicatorTabFactory = new TabBar.TabViewAdapter() {
        @Override
        public View configureTabView(Context context, TabBar.Tab tab, View convertView) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.tab_item_shop_indicator, null);
            }
            // Indicator dots are disabled so they do not act on touches; their selected state is
            // driven only by the pager.
            convertView.setEnabled(false);
            return convertView;
        }
    };

    public ViewPagerHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_viewpager, null));
        mViewPager = (AutoLoopViewPager) itemView.findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mTabStrip = (LinearTabStrip) itemView.findViewById(R.id.indicator);
        mTabBar = TabBar.create(mTabStrip);
    }

    public void setViewPagerHeight(@DimenRes int res) {
        if (mViewPager != null) {
            // The cast requires the pager's parent to be a FrameLayout. The dimension resource is
            // converted to whole pixels.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mViewPager.getLayoutParams();
            params.height = getContext().getResources().getDimensionPixelOffset(res);
            mViewPager.setLayoutParams(params);
        }
    }

    public void setIsInLoop(boolean isInLoop) {
        if (mViewPager != null) {
            mViewPager.setIsInLoop(isInLoop);
        }
    }

    public void setAutoScrollEnable(boolean isAutoScroll) {
        if (mViewPager != null) {
            mViewPager.setAutoScrollEnable(isAutoScroll);
        }
    }

    public void setIntervalTime(long intervalTime) {
        if (mViewPager != null) {
            // A positive interval turns auto scroll on and zero or less turns it off, overriding
            // any earlier setAutoScrollEnable call. For example, 3000 enables it and 0 disables
            // it.
            mViewPager.setAutoScrollEnable(intervalTime > 0);
            mViewPager.setIntervalTime(intervalTime);
        }
    }

    @Override
    protected final void bindItemUI(FormItem item) {
        mViewPager.setAdapter(null);
        mTabBar.clear();
        mTabBar.setTabViewFactory(mIndicatorTabFactory);
        PagerAdapter adapter = createAdapter(mViewRecycler, item);
        // One dot per page, so an adapter with 4 pages gives 4 tabs.
        for (int i = 0; i < adapter.getCount(); i++) {
            TabBar.Tab tab = mTabBar.createTab();
            mTabBar.addTab(tab);
        }
        mViewPager.setAdapter(adapter);
        // The first dot is selected once the adapter is set; -1 is passed when there are no pages.
        mTabBar.selectTab(mTabBar.getTabCount() > 0 ? 0 : -1, false);
        // With 0 or 1 page the strip is made INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        mTabStrip.setVisibility(adapter.getCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
    }

    abstract PagerAdapter createAdapter(ViewRecycler recycler, FormItem item);
}
