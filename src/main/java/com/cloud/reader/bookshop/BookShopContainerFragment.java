/*
 * Shows the book shop as a tab strip above a ViewPager, with one tab for each entry in the
 * session's first frame. onViewCreated finds the views and attaches the listeners.
 * onActivityCreated then builds the tab list and passes it to configureTab, which needs those
 * views to exist already. Tab and page stay in step in both directions: a page change selects its
 * tab without force, and a forced tab selection moves the pager. Reselecting a tab, or calling
 * executeRefreshCur, broadcasts a refresh event keyed by the page index.
 */
package com.cloud.reader.bookshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cloud.reader.app.AppAccount;
import com.cloud.reader.app.AppLoginChecker;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.app.UrlRequestFactory;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventBus;
import com.obnoren.protocol.binary.AbstractNdFrameData;
import com.obnoren.shop.ShopContainerAdapter;
import com.obnoren.shop.ShopTab;
import com.obnoren.shop.ShopTabTitleAdapter;

import java.util.ArrayList;
import java.util.List;

public class BookShopContainerFragment extends EventBusFragment{
	private ImageView mMenuIcon;
	private Toolbar mToolbar;
	private ViewPager mViewPager;
	private TabBar<Object> mTabBar;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shop_container, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		//show menu ui
		mMenuIcon = (ImageView) view.findViewById(R.id.shop_menu);
		mMenuIcon.setOnClickListener(mOnClickListener);
		
		//show filter chooser tab view and content pager view pager
		mTabBar = TabBar.create((LinearTabStrip) view.findViewById(R.id.tab_strip));
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		
		mViewPager.addOnPageChangeListener(mOnPageChangeListener);
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		List<ShopTab> tabs = new ArrayList<>();
		AppSession  session = AppSession.getInstance();
		// Only frame 0 is read. A null frame or null tab list leaves the list empty, and
		// configureTab then returns without setting up the pager.
		AbstractNdFrameData.FrameEntity frame = session.getFrameEntity(0);
		if (frame != null && frame.frameTabList != null){
			for (AbstractNdFrameData.FrameTabEntity f :frame.frameTabList) {
				if (f != null){
					// Each tab gets icon 0 and id 1. configureTab uses that id as the view type of
					// every tab.
					int icon = 0;
					// Hrefs are resolved through the session before they become the tab URL that
					// the pager adapter receives.
					String url = session.resolveUrl(f.href);
					tabs.add(new PlainShopTab(f.title, icon, url, 1));
				}
			}
		}
		configureTab(tabs);
	}
	
	protected final void configureTab(List<ShopTab> tabs) {
		// Both guards return silently, leaving the pager without an adapter. This happens with no
		// tabs, or when this is called before onViewCreated has found the pager and tab bar.
		if (tabs == null || tabs.isEmpty()) {
			return;
		}
		if (mViewPager == null || mTabBar == null) {
			return;
		}

		// The title factory is set before any tab is added, so each added tab can get its view
		// from it.
		mTabBar.setTabViewFactory(new ShopTabTitleAdapter(tabs));
		
		for (ShopTab tab : tabs) {
			TabBar.Tab tabTab = mTabBar.createTab();
			tabTab.setViewType(tab.getId());
			mTabBar.addTab(tabTab);
		}
		
		ShopContainerAdapter shopContainerAdapter = new ShopContainerAdapter(getChildFragmentManager());
		shopContainerAdapter.setTabs(tabs);
		shopContainerAdapter.setUserLoginChecker(AppLoginChecker.from(getActivity()));
		shopContainerAdapter.setHrefParser(null);
		shopContainerAdapter.setUrlCreator(UrlRequestFactory.getInstance());
		shopContainerAdapter.setCacheKeyCreator(new AppAccount(true));
		shopContainerAdapter.setFormClickListener(new ShopFormClickListener(getActivity()));
		mViewPager.setAdapter(shopContainerAdapter);
		mTabBar.setTabListener(mOnTabChangedListener);
		// The listener only moves the pager on a forced selection. With false here, marking tab 0
		// selected leaves the pager on its own current item.
		mTabBar.selectTab(0, false);
	}
	/**
	 * Only the menu icon registers this listener; any other id falls through to the default case
	 * and does nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.shop_menu:
					showShopMenuUI();
					break;
				default:
					break;
			}
		}
	};
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// nothing to do
		}

		@Override
		public void onPageSelected(int position) {
			if (mTabBar != null) {
				// Selection passes force false, so onTabSelected does not call back into the pager
				// and no loop forms.
				mTabBar.selectTab(position, false);
			}
		}
	};
	
	private TabBar.TabListener<Object> mOnTabChangedListener = new TabBar.TabListener<Object>() {
		@Override
		public void onTabSelected(TabBar.Tab tab, boolean force, Object extra) {
			if (force) {
				if (mViewPager != null) {
					// Uses the tab index as the page index; this relies on tabs and pages being
					// added in the same list order.
					mViewPager.setCurrentItem(tab.getIndex(), true);
				}
			}
		}
		@Override
		public void onTabUnselected(TabBar.Tab tab, boolean force, Object extra) {
		}
		@Override
		public void onTabReselected(TabBar.Tab tab, boolean force, Object extra) {
			if (force) {
				// The event name carries the tab index; for example, reselecting the third tab
				// sends "ACTION_REFRESH_2".
				EventBus.sendEvent(getActivity(), "ACTION_REFRESH_" + tab.getIndex(), null, true);
			}
		}
		@Override
		public void onTabDisabled(TabBar.Tab tab, boolean disabled, Object extra) {
		}
	};
	private void showShopMenuUI() {
		//show search ui
		Intent intent = new Intent(getActivity(), BookShopActivity.class);
		// Opens the shop activity in search style with a fixed service URL under the same
		// "code_visit_url" key that ShopFormClickListener uses.
		intent.putExtra("code_visit_url", "http://books.example/Service/Api.ashx?act=5003");
		intent.putExtra("code_search_style", true);
		getActivity().startActivity(intent);
	}
	@Override
	public boolean canGoBack() {
		// Always false, so back presses are never consumed here, and goBack has nothing to undo.
		return false;
	}
	@Override
	public void goBack() {

	}
	
	public final void executeRefreshCur() {
		if (mViewPager != null) {
			// Refreshes whichever page is showing, using the same "ACTION_REFRESH_" + index event
			// name as tab reselection.
			int curIndex = mViewPager.getCurrentItem();
			EventBus.sendEvent(getActivity(), "ACTION_REFRESH_" + curIndex, null, true);
		}
	}
		
}
