/*
 * Hosts the book chat section: a tab strip over a ViewPager, with tabs built from the session's
 * frame entity 1 and pages supplied by BookChatPagerAdapter. onViewCreated finds the views, and
 * onActivityCreated then picks the starting tab, builds the tab list and calls configureTab, so
 * the views must exist before the tabs are set up. The tab bar and the pager drive each other: a
 * swiped page selects its tab without callbacks, and a tab chosen with callbacks scrolls the
 * pager. Reselecting a tab, or calling executeRefreshCur, broadcasts ACTION_REFRESH_ followed by
 * the tab index.
 */
package com.cloud.reader.bookshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cloud.logging.InitPrefs;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.app.AppLoginChecker;
import com.cloud.reader.app.TabTag;
import com.cloud.reader.app.UrlRequestFactory;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventBus;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.protocol.binary.AbstractNdFrameData;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.ShopTab;
import com.obnoren.shop.ShopTabTitleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 书聊容器
 */
public class BookChatContainerFragment extends EventBusFragment {

    /**
     * Argument key for the starting tab index; when it is absent, the default chosen in
     * onActivityCreated is used.
     */
    public static final String KEY_BOOK_CHAT_CONTAINER_INIT_POS = "key_book_chat_container_init_pos";
    private TabBar<Object> mTabBar;
    private ViewPager mViewPager;
    private Toolbar mToolbar;
    private ImageView mMenuIcon;

    /**
     * Index of the tab whose state is refreshed when user data changes; the non-redirect default
     * tab is one past it.
     */
    private static final int BOOK_CHAT_MSG_POS = 0;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.shop_menu) {
                Intent intent = new Intent(getActivity(), BookChatSubmitActivity.class);
                getActivity().startActivity(intent);
            }
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            if (mTabBar != null) {
                // Passing false keeps the tab listener from scrolling the pager, which is already
                // on this page.
                mTabBar.selectTab(position, false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private EventListener mEventReceiver = new EventListener() {
        @Override
        public void onEvent(String key, String category, Bundle extras) {

            // On ACTION_UPDATE_USER_DATA, only tab 0 is refreshed through updateReselectedState.
            if (TextUtils.equals(category, "ACTION_UPDATE_USER_DATA")) {

                if (mTabBar != null) {

                    TabBar.Tab tab = mTabBar.getTab(BOOK_CHAT_MSG_POS);
                    if (tab != null) {

                        tab.updateReselectedState();
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = ((Toolbar) view.findViewById(R.id.toolbar));

        mMenuIcon = ((ImageView) view.findViewById(R.id.shop_menu));
        mMenuIcon.setImageResource(R.drawable.ic_menu_add_selector);
        mMenuIcon.setOnClickListener(mOnClickListener);

        mTabBar = TabBar.create((LinearTabStrip) view.findViewById(R.id.tab_strip));
        mViewPager = ((ViewPager) view.findViewById(R.id.viewpager));
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The default starting tab is 2; when InitPrefs.isFirstSubTabRedirect(context, 2) is
        // false, it becomes 1. An explicit argument overrides both.
        int defaultTabIndex = 2;
        if (!InitPrefs.isFirstSubTabRedirect(getContext(), 2)) {
            defaultTabIndex = BOOK_CHAT_MSG_POS + 1;
        }

        // getArguments() is read without a null check, so the fragment must be created with an
        // arguments bundle.
        int position = getArguments().getInt(KEY_BOOK_CHAT_CONTAINER_INIT_POS, defaultTabIndex);

        AbstractNdFrameData.FrameEntity frameEntity = AppSession.getInstance().getFrameEntity(1);

        List<BookShopTab> shopTabList = new ArrayList<>();
        // Only non-null entries of frame entity 1's tab list become tabs; with no entity or no
        // list, the list stays empty and configureTab does nothing.
        if (frameEntity != null && frameEntity.frameTabList != null) {
            for (AbstractNdFrameData.FrameTabEntity entity : frameEntity.frameTabList) {
                if (entity == null) continue;

                // Each tab keeps its title and its href resolved through AppSession.resolveUrl.
                shopTabList.add(new BookShopTab(entity.title, 0, AppSession.getInstance().resolveUrl(entity.href), 1));
            }
        }

        configureTab(shopTabList, position);

        // Subscribes mEventReceiver under event.key.user for the ACTION_UPDATE_USER_DATA category.
        registerEventReceiver(true, "event.key.user", LifecycleEvent.CREATE_DESTROY, mEventReceiver, "ACTION_UPDATE_USER_DATA");
    }

    private void configureTab(List<BookShopTab> shopTabs, int position) {
        // Needs a non-empty tab list and views that have been created; otherwise nothing is set
        // up.
        if (shopTabs == null || shopTabs.isEmpty() || mViewPager == null || mTabBar == null) {
            return;
        }
        // The same list feeds the title adapter and the pager adapter, so tab i and page i
        // describe the same entry.
        mTabBar.setTabViewFactory(new ShopTabTitleAdapter(shopTabs));

        // Tabs
        for (int i = 0, size = shopTabs.size(); i < size; i++) {
            ShopTab tab = shopTabs.get(i);

            TabBar.Tab barTab = mTabBar.createTab();
            // The tab's id becomes its view type for ShopTabTitleAdapter.
            barTab.setViewType(tab.getId());
            mTabBar.addTab(barTab);
        }

        // The child fragment manager is used, so the page fragments belong to this fragment.
        BookChatPagerAdapter adapter = new BookChatPagerAdapter(getContext(), getChildFragmentManager());
        adapter.setTabs(shopTabs);
        adapter.setUserLoginChecker(AppLoginChecker.from(getActivity()));
        // Href Parser
        adapter.setHrefParser(null);
        adapter.setUrlCreator(UrlRequestFactory.getInstance());
        // OuterTabEventHandler lets a page switch this container's tab.
        adapter.setFormClickListener(new OuterTabEventHandler(getActivity()));
        mViewPager.setAdapter(adapter);

        // The tab listener is attached after the pager adapter, so the first selectTab can scroll
        // a populated pager.
        mTabBar.setTabListener(mOnTabChangedListener);

        // An out-of-range start index falls back to 0; for example, a default of 2 with only two
        // tabs selects tab 0.
        if(position >= mTabBar.getTabCount()) {

            position = 0;
        }

        // Callbacks are requested only for a non-zero index, because the pager already shows page
        // 0 and tab 0 needs no scroll.
        mTabBar.selectTab(position, position != 0);
    }

    private TabBar.TabListener<Object> mOnTabChangedListener = new TabBar.TabListener<Object>() {
        @Override
        public void onTabSelected(TabBar.Tab tab, boolean callbackOnTabChanged, Object tag) {
            if (callbackOnTabChanged && mViewPager != null) {
                mViewPager.setCurrentItem(tab.getIndex(), true);
            }
        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean callbackOnTabChanged, Object tag) {

        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean callbackOnTabChanged, Object tag) {
            // Reselecting with callbacks asks that page to refresh, for example ACTION_REFRESH_1
            // for the second tab.
            if (callbackOnTabChanged) {
                EventBus.sendEvent(getActivity(), "ACTION_REFRESH_" + tab.getIndex(), null, true);
            }
        }

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean callbackOnTabChanged, Object tag) {
        }
    };

    /**
     * 执行当前Tab的下拉刷新
     */
    public final void executeRefreshCur() {
        if (mViewPager != null) {
            // Uses the pager's current page, not the tab bar's selection, to build the same
            // refresh event.
            final int index = mViewPager.getCurrentItem();
            EventBus.sendEvent(getActivity(), "ACTION_REFRESH_" + index, null, true);
        }
    }

    @Override
    public boolean canGoBack() {
        // Back is never handled here, and goBack does nothing.
        return false;
    }

    @Override
    public void goBack() {

    }

    private class OuterTabEventHandler extends ShopFormClickListener {

        public OuterTabEventHandler(@NonNull Activity activity) {
            super(activity);
        }

        @Override
        public void onAction(FormItem formItem, FormEvents.FormAction actions, Bundle extras) {
            // CHANGED_OUTER_TAB carries the target index under empty_changed_tab, the key
            // BookChatPagerAdapter puts in the follow tab's arguments with the value 2. Any other
            // action goes to ShopFormClickListener.
            if (actions == FormEvents.FormAction.CHANGED_OUTER_TAB) {
                if (extras != null && extras.containsKey("empty_changed_tab")) {
                    int tab = extras.getInt("empty_changed_tab", 0);
                    if (mTabBar != null) {
                        mTabBar.selectTab(tab, true);
                    }
                }
            } else {
                super.onAction(formItem, actions, extras);
            }
        }
    }

    public void insertOrUpdateCloudTag(TabTag tag) {
        // Selects the tag's tab with callbacks unless it is already selected. mTabBar is used
        // without a null check, so the view must have been created.
        if (tag != null && mTabBar.getSelectedIndex() != tag.getIndex()) {
            mTabBar.selectTab(tag.getIndex(), true);
        }
    }
}
