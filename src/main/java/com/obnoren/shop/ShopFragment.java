/*
 * Abstract base for a full shop page with its own toolbar. onViewCreated picks the normal or
 * search top bar from the arguments, builds a ShopViewImpl and a ShopPresenterImpl, and wires the
 * presenter with collaborators from the subclass factory methods. onActivityCreated depends on
 * that view and presenter: it reads the url, registers for session changes and, for detail urls, a
 * payment event keyed by the url's id, then posts the first page load. A matching event makes the
 * presenter reload, while toolbar navigation and search clicks go to the optional ShopCallback.
 */
package com.obnoren.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;
import com.obnoren.shop.adapter.BlurBackgroundStyle;
import com.obnoren.shop.page.ShopPresenter;
import com.obnoren.shop.page.ShopPresenterImpl;
import com.obnoren.shop.view.ShopView;
import com.obnoren.shop.view.ShopViewImpl;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import com.obnoren.protocol.image.CacheKeyCreator;

public abstract class ShopFragment extends EventBusFragment {

    /**
     * Optional host; while it is null, navigation and search clicks do nothing.
     */
    private ShopCallback mShopCallback;
    public void setShopCallback(ShopCallback shopCallback) {
        this.mShopCallback = shopCallback;
    }

    /**
     * Both are read from the arguments in onActivityCreated and used when mInitAction loads the
     * page.
     */
    private String mShopUrl;
    private boolean mCacheFirst;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop, container, false);
    }

    private Toolbar mToolbar;
    private View mNormalTopbar;
    private View mSearch;

    private View mSearchTopbar;
    private View mSearchHint;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(mOnNavigationClickListener);

        mNormalTopbar = view.findViewById(R.id.normal_topbar);
        mSearch = view.findViewById(R.id.search);
        mSearch.setOnClickListener(mOnClickListener);

        mSearchTopbar = view.findViewById(R.id.search_topbar);
        mSearchHint = view.findViewById(R.id.search_hint);
        mSearchHint.setOnClickListener(mOnClickListener);

        FrameLayout overflow = view.findViewById(R.id.overflow);
        FrameLayout decor = view.findViewById(R.id.decor);

        // Exactly one top bar is shown: the default false shows the normal bar and hides the
        // search bar.
        boolean showSearchUI = getArguments().getBoolean("show_search_style", false);
        mNormalTopbar.setVisibility(showSearchUI ? View.GONE : View.VISIBLE);
        mSearchTopbar.setVisibility(!showSearchUI ? View.GONE : View.VISIBLE);

        // Must be created here, because onActivityCreated calls stopRefreshing on it.
        mShopView = new ShopViewImpl(getActivity());

        TextView title = view.findViewById(R.id.title);
        mShopView.bindToolbar(mToolbar, title);

        ImageView blur = view.findViewById(R.id.blur_bg);
        FrameLayout.LayoutParams blurParams = (FrameLayout.LayoutParams) blur.getLayoutParams();

        // blur styles for the book detail (3) and user header (22) items
        SparseArrayCompat<BlurBackgroundStyle> styles = new SparseArrayCompat<>();

        BlurBackgroundStyle bookDetailStyle = BlurBackgroundStyle
                .create(this.getContext(), BlurBackgroundStyle.BlurStyleType.BOOK_DETAIL);
        styles.put(3, bookDetailStyle);

        BlurBackgroundStyle userHeaderStyle = BlurBackgroundStyle
                .create(this.getContext(), BlurBackgroundStyle.BlurStyleType.USER_HEADER);
        styles.put(22, userHeaderStyle);

        mShopView.bindHeaderImage(blur, blurParams, styles);

        String emptyStr = getArguments().getString("empty_text");
        // When the argument is absent, -1 is passed to setEmptyImage unchanged.
        int emptyIcon = getArguments().getInt("empty_icon", -1);
        MultipleRefreshLayout mRefreshLayout = view.findViewById(R.id.shop_refreshlayout);
        // Empty text is parsed as HTML only when provided; otherwise the layout keeps its own
        // empty text.
        if (!TextUtils.isEmpty(emptyStr)) {
            mRefreshLayout.setEmptyText(HtmlUtils.fromHtml(emptyStr, null));
        }
        mRefreshLayout.setEmptyImage(emptyIcon);

        RecyclerView recyclerView = view.findViewById(R.id.shop_recyclerview);
        // The decor and overflow frames go to the view; the tab version passes null for both.
        mShopView.initViews(mRefreshLayout, recyclerView, decor, overflow);

        mShopPresenter = new ShopPresenterImpl(getActivity());
        mShopPresenter.bind(this, mShopView);
        // Each factory is called here once per view creation, and its result, possibly null, goes
        // straight to the presenter.
        mShopPresenter.setDispatcher(createUserLoginChecker());
        mShopPresenter.setUrlResolver(createHrefParser());
        mShopPresenter.setUrlFormatter(createUrlCreator());
        mShopPresenter.setCallFactory(createCacheKeyCreator());
        mShopPresenter.setEventListener(createFormClickListener());

        // The show_comment argument decides whether the presenter starts with a refresh pending;
        // the default is false.
        boolean shouldPendingRefresh = getArguments().getBoolean("show_comment", false);
        if (mShopPresenter != null) mShopPresenter.setRefreshPending(shouldPendingRefresh);
    }

    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShopFragment.this.homeUp();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The search button and the search hint both open the search UI; any other view id is
            // ignored.
            if (view.getId() == R.id.search || view.getId() == R.id.search_hint) {
                ShopFragment.this.showSearchUI();
            }
        }
    };

    private void homeUp() {
        if (mShopCallback != null) mShopCallback.homeUp();
    }

    private void showSearchUI() {
        if (mShopCallback != null) mShopCallback.showSearchUI();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read here, not in onViewCreated, so mInitAction sees them once it runs.
        mShopUrl = getArguments().getString("shop_url");
        mCacheFirst = getArguments().getBoolean("cache_first", false);

        List<String> events = new ArrayList<>();
        // Every page reloads on a session change, whatever its url.
        events.add("ACTION_SESSION_CHANGED");

        // Only detail urls, marked by "act=8001", also get a payment event.
        if (isDetailUrl(mShopUrl) && !TextUtils.isEmpty(mShopUrl)) {
            ActionParser parser = createHrefParser();
            // The subclass parser is asked for again, and a null one falls back to
            // ActionParser.DEFAULT.
            if(parser == null) parser = ActionParser.DEFAULT;
            String actionUrl = parser.parse(mShopUrl).getValue();
            if (!TextUtils.isEmpty(actionUrl)) {
                // listen for payment changes of the id carried in the detail url
                String key = "&id=";
                String appendKey = null;
                // Example: for "x?a=1&id=42&b=2" the id runs from after "&id=" to the next "&",
                // giving "42" and the event "ACTION_PAYMENT_CHANGED_42"; an id written as "?id="
                // without a leading "&" is not found, and no payment event is added.
                int start = actionUrl.indexOf(key);
                if (start != -1) {
                    start = start + key.length();
                    int end = actionUrl.indexOf("&", start);
                    // The id is the last parameter, so it runs to the end of the string.
                    if (end == -1) {
                        appendKey = actionUrl.substring(start);
                    } else {
                        appendKey = actionUrl.substring(start, end);
                    }
                    // This is the only place mActionPayment is set; for other urls it stays null.
                    mActionPayment = "ACTION_PAYMENT_CHANGED_" + appendKey;
                    events.add(mActionPayment);
                }
            }
        }

        // The list becomes an array because registerEventReceiver takes the event names as
        // varargs.
        String[] generalEvents = new String[events.size()];
        events.toArray(generalEvents);

        // Registers mEventReceiver under the book-detail key for every collected event name, using
        // the CREATE_DESTROY lifecycle value.
        registerEventReceiver(true, "event.key.SHOP_BOOK_DETAIL", LifecycleEvent.CREATE_DESTROY,
                mEventReceiver, generalEvents);

        // Any refresh indicator is stopped before the first load is handed to postInit.
        mShopView.stopRefreshing();
        postInit(mInitAction);
    }

    private boolean isDetailUrl(String shopUrl) {
        return !TextUtils.isEmpty(shopUrl) && shopUrl.contains("act=8001");
    }

    private Runnable mInitAction = new Runnable() {
        @Override
        public void run() {
            // Loads mShopUrl, using the cache first when the cache_first argument was true.
            if (mShopPresenter != null) mShopPresenter.loadPage(mShopUrl, mCacheFirst);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is detached with the view; a new view gets a new presenter in
        // onViewCreated.
        if (mShopPresenter != null) mShopPresenter.detachView();
    }

    /**
     * Both are assigned in onViewCreated and used by the later lifecycle steps and the listeners.
     */
    private ShopView mShopView;
    private ShopPresenter mShopPresenter;

    /**
     * Subclasses supply the presenter's collaborators; createHrefParser is also called again in
     * onActivityCreated to parse detail urls.
     */
    public abstract ActionHandler createUserLoginChecker();
    public abstract FormActionListener createFormClickListener();
    public abstract ActionParser createHrefParser();
    public abstract Transformer createUrlCreator();
    public abstract CacheKeyCreator createCacheKeyCreator();

    @Override
    public boolean canGoBack() {
        // This page keeps no back history of its own, and goBack does nothing.
        return false;
    }

    @Override
    public void goBack() {

    }

    private String mActionPayment;
    private EventListener mEventReceiver = new EventListener() {
        @Override
        public void onEvent(String eventKey, String action, Bundle arguments) {
            // Reloads on a session change or on the payment event built for this page's id.
            if(TextUtils.equals("ACTION_SESSION_CHANGED", action)
                    || TextUtils.equals(mActionPayment, action)) {
                if(mShopPresenter != null) mShopPresenter.load();
            }
        }
    };

}
