/*
 * One pager page that shows a single shop tab's content. The adapter injects the collaborators
 * through setters before the fragment is attached, and onViewCreated passes them unchanged to a
 * new ShopPresenterImpl bound to a ShopViewImpl. onActivityCreated registers a per-tab refresh
 * event from the tab_index argument and posts the first load. mInitFlag makes refresh events do
 * nothing until that first load has started. Clicking the empty view sends the configured
 * FormAction to the form listener.
 */
package com.obnoren.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;
import com.obnoren.shop.adapter.BlurBackgroundStyle;
import com.obnoren.shop.page.ShopPresenter;
import com.obnoren.shop.page.ShopPresenterImpl;
import com.obnoren.shop.view.ShopView;
import com.obnoren.shop.view.ShopViewImpl;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import com.obnoren.protocol.image.CacheKeyCreator;

public class ShopTabFragment extends EventBusFragment {

    private String mShopUrl;
    private boolean mCacheFirst;

    /**
     * Both stay null unless a tab_index argument was supplied.
     */
    private String mEventKey = null;
    private String mActionRefresh = null;

    private ShopPresenter mShopPresenter;
    private ShopView mShopView;

    /**
     * These are only copied into the presenter in onViewCreated, so they must be set before the
     * view is created.
     */
    private ActionHandler mUserLoginChecker;
    private ActionParser mHrefParser;
    private Transformer mUrlCreator;
    private CacheKeyCreator mCacheKeyCreator;
    private FormActionListener mFormClickListener;

    /**
     * Becomes true once mInitAction runs and never goes back to false, so refreshes only happen
     * after the first load.
     */
    private AtomicBoolean mInitFlag = new AtomicBoolean(false);

    public ShopTabFragment() {}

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
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mShopView = new ShopViewImpl(getActivity());

        ImageView blur = view.findViewById(R.id.blur_bg);
        FrameLayout.LayoutParams blurParams = (FrameLayout.LayoutParams) blur.getLayoutParams();

        // blur styles for the book detail (3) and user header (22) items
        SparseArrayCompat<BlurBackgroundStyle> styles = new SparseArrayCompat<>();

        BlurBackgroundStyle bookDetailStyle = BlurBackgroundStyle
                .create(this.getContext(), BlurBackgroundStyle.BlurStyleType.BOOK_DETAIL_TAB);
        styles.put(3, bookDetailStyle);

        BlurBackgroundStyle userHeaderStyle = BlurBackgroundStyle
                .create(this.getContext(), BlurBackgroundStyle.BlurStyleType.USER_HEADER_TAB);
        styles.put(22, userHeaderStyle);

        mShopView.bindHeaderImage(blur, blurParams, styles);

        String emptyStr = getArguments().getString("empty_text");
        int emptyIcon = getArguments().getInt("empty_icon", -1);
        MultipleRefreshLayout mRefreshLayout = view.findViewById(R.id.shop_refreshlayout);
        if (!TextUtils.isEmpty(emptyStr)) {
            mRefreshLayout.setEmptyText(HtmlUtils.fromHtml(emptyStr, null));
        }
        mRefreshLayout.setEmptyImage(emptyIcon);

        // With no empty_opt argument, key 0 is passed to FormAction.fromKey.
        int emptyOpt = getArguments().getInt("empty_opt", 0);
        mRefreshLayout.setOnEmptyClickListener(new EmptyClickListener(FormEvents.FormAction.fromKey(emptyOpt)));

        RecyclerView recyclerView = view.findViewById(R.id.shop_recyclerview);
        // Tab pages have no decor or overflow frames, so null is passed for both.
        mShopView.initViews(mRefreshLayout, recyclerView, null, null);

        mShopPresenter = new ShopPresenterImpl(getActivity());
        mShopPresenter.bind(this, mShopView);
        // Any collaborator that was never set reaches the presenter as null.
        mShopPresenter.setDispatcher(mUserLoginChecker);
        mShopPresenter.setUrlResolver(mHrefParser);
        mShopPresenter.setUrlFormatter(mUrlCreator);
        mShopPresenter.setCallFactory(mCacheKeyCreator);
        mShopPresenter.setEventListener(mFormClickListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Example: index 1 gives the key "event.key.SHOP_TAB_FRAGMENT_1" and the action
        // "ACTION_REFRESH_1"; the default -1 means nothing is registered.
        int tabIndex = getArguments().getInt("tab_index", -1);
        if(tabIndex != -1) {
            mEventKey = "event.key.SHOP_TAB_FRAGMENT_" + tabIndex;
            mActionRefresh = "ACTION_REFRESH_" + tabIndex;
            registerEventReceiver(true, mEventKey, LifecycleEvent.CREATE_DESTROY, mEventReceiver, mActionRefresh);
        }

        mShopUrl = getArguments().getString("shop_url");
        mCacheFirst = getArguments().getBoolean("cache_first", false);

        // Tab pages never start with a refresh pending.
        if (mShopPresenter != null) mShopPresenter.setRefreshPending(false);
        mShopView.stopRefreshing();
        postInit(mInitAction);
    }

    /**
     * Drops the request if the first load has not run yet or the presenter is gone.
     */
    protected final void executeRefresh() {
        if(mInitFlag.get() && mShopPresenter != null) mShopPresenter.load();
    }

    private Runnable mInitAction = new Runnable() {
        @Override
        public void run() {
            // Set before loading, so a refresh event that arrives while the first load is in
            // flight is already allowed.
            mInitFlag.compareAndSet(false, true);
            if(mShopPresenter != null) mShopPresenter.loadPage(mShopUrl, mCacheFirst);
        }
    };

    private EventListener mEventReceiver = new EventListener() {
        @Override
        public void onEvent(String eventKey, String action, Bundle arguments) {
            // Only this tab's own refresh action triggers a reload.
            if(TextUtils.equals(mActionRefresh, action)) {
                executeRefresh();
            }
        }
    };

    /**
     * Sends the FormAction chosen from empty_opt, with a null first argument and this fragment's
     * arguments, to the form listener; nothing happens without a listener.
     */
    private class EmptyClickListener implements View.OnClickListener {

        private FormEvents.FormAction option;

        public EmptyClickListener(FormEvents.FormAction option) {
            this.option = option;
        }

        @Override
        public void onClick(View view) {
            if(mFormClickListener != null) {
                mFormClickListener.onAction(null, option, getArguments());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached with the view; the next onViewCreated builds a new presenter.
        if (mShopPresenter != null) mShopPresenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public void goBack() {

    }

}
