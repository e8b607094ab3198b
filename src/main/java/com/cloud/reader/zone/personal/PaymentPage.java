/*
 * Builds the payment page from one inflated layout: a tab strip on top, two list presenters over
 * the same root view, and a container that gets a shop fragment on demand. init inflates the
 * layout, builds the presenters, wires the tabs and then selects a starting tab. On each
 * selection, the TabListener switches which of the three content areas is visible. The shop
 * fragment is created the first time tab 1 is chosen and kept after that. onDestroy cancels both
 * presenters' requests before the base class tears down its network client.
 */
package com.cloud.reader.zone.personal;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cloud.reader.app.AppAccount;
import com.cloud.reader.app.AppLoginChecker;
import com.cloud.reader.app.AppSession;
import com.cloud.reader.app.UrlRequestFactory;
import com.cloud.reader.bookshop.ShopFormClickListener;
import com.toutiao.reader.R;
import com.talvevik.android.support.tab.TabBar;
import com.talvevik.android.support.tab.impl.LinearTabStrip;
import com.obnoren.shop.ShopTabFragment;
import com.obnoren.shop.adapter.impl.TitleBarTabFactory;

import java.util.ArrayList;
import java.util.List;

public class PaymentPage extends PersonalPage {

    /**
     * Inflated once in init and returned by getContentView; the panel and view lookups below
     * search inside it.
     */
    protected View rootView;

    private TabBar<Object> tabController;

    /**
     * Built with the flags false and true respectively; tab 0 shows the first one and tab 2 the
     * second.
     */
    private PaymentListPresenter firstPanel;
    private PaymentListPresenter secondPanel;

    private FrameLayout contentContainer;

    /**
     * Null until tab 1 is first selected; ensureShopFragment fills it, and the same instance is
     * reused after that.
     */
    private ShopTabFragment shopFragment;

    @Override
    protected void init(Bundle args) {
        super.init(args);
        // The layout must exist before initPanels, because both presenters are handed rootView,
        // and before setupTabs, which finds the tab strip inside it.
        rootView = View.inflate(activity, R.layout.usergrade_type_6, null);
        initPanels();
        initViews();
        // From 为 999 时选中自动续费 Tab
        int from = args.getInt("From");
        // Selection happens only after the panels and tabs are built, so the listener's null
        // checks find them set. A From of 999 starts on tab 1, the shop fragment; any other value
        // starts on tab 0, including a missing key, which getInt reads as 0.
        if (tabController != null) {
            if (from == 999) {
                tabController.selectTab(1, true);
            } else {
                tabController.selectTab(0, true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreState(Bundle state) {
        super.onRestoreState(state);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Each presenter's outstanding request is cancelled first; super.onDestroy then destroys
        // and clears netClient.
        if (firstPanel != null) {
            firstPanel.cancelRequest();
        }
        if (secondPanel != null) {
            secondPanel.cancelRequest();
        }
        super.onDestroy();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    private void initPanels() {
        // 消费记录
        firstPanel = new PaymentListPresenter(this, rootView, false);
        // 合约读
        secondPanel = new PaymentListPresenter(this, rootView, true);
    }

    private void initViews() {
        // 面板选择
        setupTabs(rootView);
        // 自动续费详情
        contentContainer = (FrameLayout) rootView.findViewById(R.id.container);
    }

    /**
     * Creates the shop fragment once and configures it with login, URL and cache helpers. It
     * passes the resolved list URL and the empty-state text and icon as arguments, then adds the
     * fragment to R.id.container. executePendingTransactions runs the add right away rather than
     * later, so the fragment is attached before the caller makes the container visible.
     * commitAllowingStateLoss lets the add go through even after the activity state was saved.
     */
    private void ensureShopFragment() {
        if (shopFragment == null) {
            shopFragment = new ShopTabFragment();
            shopFragment.setUserLoginChecker(AppLoginChecker.from(activity));
            shopFragment.setHrefParser(null);
            shopFragment.setUrlCreator(UrlRequestFactory.getInstance());
            shopFragment.setCacheKeyCreator(AppAccount.getCurrent());
            shopFragment.setFormClickListener(new ShopFormClickListener(activity));
            // The list URL comes from a config key that the session resolves; the fragment is told
            // not to prefer its cache and to start on its first tab.
            String urlKey = AppSession.getInstance().getConfig("pandamulitywmllisturl");
            String shopUrl = AppSession.getInstance().resolveUrl(urlKey);
            Bundle args = new Bundle();
            args.putString("shop_url", shopUrl);
            args.putBoolean("cache_first", false);
            args.putInt("tab_index", 0);
            args.putString("empty_text",
                    activity.getResources().getString(R.string.empty_text_payment_auto));
            args.putInt("empty_icon", R.drawable.empty_ic_payment);
            shopFragment.setArguments(args);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, shopFragment);
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /* 初始化面板开关 */
    private void setupTabs(View parent) {
        // 隐藏更多按钮
        rootView.findViewById(R.id.overflow).setVisibility(View.GONE);
        // The strip draws dividers only between tabs, with the divider padding taken from the
        // dimension resource.
        LinearTabStrip tabStrip = (LinearTabStrip) rootView.findViewById(R.id.tab_strip);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        Drawable divider = activity.getResources().getDrawable(R.drawable.shop_title_divider);
        tabStrip.setDividerDrawable(divider);
        int dividerPadding = activity.getResources().getDimensionPixelOffset(R.dimen.item_shop_title_divider_padding);
        tabStrip.setDividerPadding(dividerPadding);
        tabController = TabBar.create(tabStrip);

        // 面板名称
        List<String> viewTexts = new ArrayList<String>();
        viewTexts.add(activity.getString(R.string.payment_history));
        viewTexts.add(activity.getString(R.string.payment_auto));
        viewTexts.add(activity.getString(R.string.payment_heyuedu));
        // The factory receives three titles; two tabs are added below, at indexes 0 and 1.
        TitleBarTabFactory tabFactory = new TitleBarTabFactory(viewTexts, true, true);
        tabController.setTabViewFactory(tabFactory);

        // 消费历史
        TabBar.Tab tab = tabController.createTab();
        tabController.addTab(tab);

        // 自动续费
        tab = tabController.createTab();
        tabController.addTab(tab);

        // The listener is set last, after both tabs have been added.
        tabController.setTabListener(new TabListener());
    }

    /**
     * Only selection does work here; the disabled, unselected and reselected callbacks are empty.
     */
    private class TabListener implements TabBar.TabListener<Object> {

        @Override
        public void onTabDisabled(TabBar.Tab tab, boolean reselect, Object userData) {
        }

        @Override
        public void onTabUnselected(TabBar.Tab tab, boolean reselect, Object userData) {
        }

        @Override
        public void onTabReselected(TabBar.Tab tab, boolean reselect, Object userData) {
        }

        @Override
        public void onTabSelected(TabBar.Tab tab, boolean reselect, Object userData) {
            // Each branch makes one content area visible and hides the other two with INVISIBLE,
            // which keeps their layout space. A list panel calls loadFirstPage every time it is
            // shown, so switching back to tab 0 reloads from the first page.
            int index = tab.getIndex();
            switch (index) {
                case 0:
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.INVISIBLE);
                    }
                    if (firstPanel != null) {
                        firstPanel.setVisibility(View.VISIBLE);
                        firstPanel.loadFirstPage();
                    }
                    if (secondPanel != null) {
                        secondPanel.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 1:
                    // 自动续费
                    ensureShopFragment();
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                    if (firstPanel != null) {
                        firstPanel.setVisibility(View.INVISIBLE);
                    }
                    if (secondPanel != null) {
                        secondPanel.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    // 合约读
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.INVISIBLE);
                    }
                    if (firstPanel != null) {
                        firstPanel.setVisibility(View.INVISIBLE);
                    }
                    if (secondPanel != null) {
                        secondPanel.setVisibility(View.VISIBLE);
                        secondPanel.loadFirstPage();
                    }
                    break;
            }
        }
    }
}
