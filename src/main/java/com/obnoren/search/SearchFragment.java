/*
 * Search page with a keyword field, a suggestion list and a results list. Typing updates the clear
 * button, shows suggestions and hides results. The search button, the keyboard search action and
 * keyword picks all run through the search button's click, which saves the keyword, trims it with
 * the query builder and has the shop presenter load results. Subclasses supply the objects from
 * the six abstract create methods, which onViewCreated hands to both presenters. onActivityCreated
 * reads an initial keyword from the arguments and posts a start-up step that loads hot searches
 * and then searches for that keyword or clears the input.
 */
package com.obnoren.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoren.app.EventBusFragment;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.search.data.QueryBuilder;
import com.obnoren.search.data.SearchHistoryHelper;
import com.obnoren.search.presenter.SearchPresenter;
import com.obnoren.search.presenter.SearchPresenterImpl;
import com.obnoren.search.view.SearchResultView;
import com.obnoren.search.view.SearchResultViewImpl;
import com.obnoren.shop.R;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;
import com.obnoren.shop.page.ShopPresenter;
import com.obnoren.shop.page.ShopPresenterImpl;
import com.obnoren.shop.view.ShopView;
import com.obnoren.shop.view.ShopViewImpl;
import com.cloud.reader.util.AppUtils;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;

import java.util.Map;

/**<p>搜索页
 */
public abstract class SearchFragment extends EventBusFragment {

    private SearchCallback mSearchCallback;
    /**
     * Hides the keyboard, then sends a delayed message so homeUp runs through the handler 150 ms
     * later instead of at once.
     */
    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUtils.hideKeyboard(mInput);
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(KEY_HIDE_KEYBOARD, 150);
            }
        }
    };

    private Toolbar mToolbar;
    private EditText mInput;
    private View mClear;
    private View mSearch;

    /**
     * afterTextChanged forwards every edit, including setText calls from updateInputView, to
     * doSomeAfterTextChanged.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            doSomeAfterTextChanged(s);
        }
    };

    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean executeSearch = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    executeSearch = true;
                    executeSearch();
                    break;
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                    executeSearch = true;
                    break;
            }

            return executeSearch;
        }
    };

    /**
     * Clearing goes through updateInputView, so the text watcher also hides the clear button and
     * asks for suggestions for empty text.
     */
    private View.OnClickListener mOnClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateInputView("");
        }
    };

    /**
     * An empty input shows a centered toast and nothing else. Otherwise the keyboard hides, the
     * suggestion list hides, the results show and the keyword search starts.
     */
    private View.OnClickListener mOnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String keyword = getKeywordFromKeyboard();
            if (!TextUtils.isEmpty(keyword)) {
                AppUtils.hideKeyboard(mInput);
                updateSearchView(true);
                updateShopView(true);
                queryKeywordList(keyword);
            } else {
                Toast toast = Toast.makeText(getActivity(), R.string.shop_search_no_keyword_tips, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    /**
     * Message code that the handler maps to homeUp; any other code goes to the default handling.
     */
    private static final int KEY_HIDE_KEYBOARD = 10000;

    /**
     * Listener given to the search presenter. It handles keyword picks itself and passes every
     * other event, and each onEventSent, to the result of calling createFormClickListener at that
     * moment. onAction is ignored.
     */
    private FormActionListener mFormClickListener = new FormActionListener() {
        @Override
        public void onEvent(FormItem target, String event, Map<String, String> params) {
            // Only an item with no event and getViewType() of 20 counts as a keyword pick. Its
            // data_keyword fills the input and runs the search, and an empty one is ignored.
            if (TextUtils.isEmpty(event) && target.getViewType() == 20) {
                // With null params the key is empty, so the pick is ignored.
                String key = params != null ? params.get("data_keyword") : "";
                if (!TextUtils.isEmpty(key)) {
                    updateInputView(key);
                    executeSearch();
                }
            } else {
                FormActionListener formClickListener = createFormClickListener();
                if (formClickListener != null) {
                    formClickListener.onEvent(target, event, params);
                }
            }
        }

        @Override
        public void onEventSent(FormItem target, String event, Map<String, String> params) {
            FormActionListener formClickListener = createFormClickListener();
            if (formClickListener != null) {
                formClickListener.onEventSent(target, event, params);
            }
        }

        @Override
        public void onAction(FormItem target, FormEvents.FormAction formAction, Bundle args) {

        }
    };

    /**
     * Only the hide-keyboard message is handled here, by asking the host through homeUp to leave
     * the page.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEY_HIDE_KEYBOARD:
                    homeUp();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Start-up step posted from onActivityCreated. It loads hot searches, then either fills the
     * input with the argument keyword and searches, or clears the input, which shows suggestions
     * for empty text.
     */
    private Runnable mInitAction = new Runnable() {
        @Override
        public void run() {
            if (mSearchPresenter != null) {
                mSearchPresenter.loadHotSearch();
            }

            if (!TextUtils.isEmpty(mSearchKeyword)) {
                updateInputView(mSearchKeyword);
                executeSearch();
            } else {
                updateInputView("");
            }
        }
    };

    /**
     * Keyword from the search_keyword argument; it is empty without arguments and null when the
     * key is absent, and both count as no keyword.
     */
    private String mSearchKeyword;

    public void setSearchCallback(SearchCallback listener) {
        this.mSearchCallback = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The findViewById results are used without null checks, so the fragment_search layout
        // must contain every id looked up here.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(mOnNavigationClickListener);

        mInput = (EditText) view.findViewById(R.id.input);
        mInput.addTextChangedListener(mTextWatcher);
        mInput.setOnEditorActionListener(mOnEditorActionListener);

        mClear = view.findViewById(R.id.clear);
        mClear.setOnClickListener(mOnClearClickListener);

        mSearch = view.findViewById(R.id.search);
        mSearch.setOnClickListener(mOnSearchClickListener);

        // Each factory method is called again for each setter, and createHrefParser,
        // createUrlCreator and createCacheKeyCreator feed both presenters, so a subclass must
        // tolerate repeated calls.
        mSearchView = new SearchResultViewImpl(getActivity());
        RecyclerView searchRecyclerView = (RecyclerView) view.findViewById(R.id.search_recyclerview);
        mSearchView.bindRecyclerView(searchRecyclerView);

        mSearchPresenter = new SearchPresenterImpl(getActivity());
        mSearchPresenter.setSearchView(mSearchView);
        mSearchPresenter.setQueryBuilder(createSearchUrlCreator());
        mSearchPresenter.setKeywordMapper(createHrefParser());
        mSearchPresenter.setResultFormatter(createUrlCreator());
        mSearchPresenter.setRequestTag(createCacheKeyCreator());
        mSearchPresenter.setProtocolListener(mFormClickListener);

        mShopView = new ShopViewImpl(getActivity());
        MultipleRefreshLayout actualLayout = (MultipleRefreshLayout) view.findViewById(R.id.shop_refreshlayout);
        RecyclerView actualRecyclerView = (RecyclerView) view.findViewById(R.id.shop_recyclerview);
        mShopView.initViews(actualLayout, actualRecyclerView, null, null);

        mShopPresenter = new ShopPresenterImpl(getActivity());
        mShopPresenter.bind(this, mShopView);
        mShopPresenter.setDispatcher(createUserLoginChecker());
        mShopPresenter.setUrlResolver(createHrefParser());
        mShopPresenter.setUrlFormatter(createUrlCreator());
        mShopPresenter.setCallFactory(createCacheKeyCreator());
        mShopPresenter.setEventListener(createFormClickListener());
    }

    /**
     * Each edit shows the clear button only for non-empty text, shows the suggestion list, hides
     * the results and asks for suggestions of the current text with hotOrEmpty false.
     */
    private void doSomeAfterTextChanged(Editable editable) {
        boolean hasInput = editable != null && editable.length() > 0;
        updateClearView(hasInput);
        updateSearchView(false);
        updateShopView(false);
        queryKeywordRelate(editable != null ? editable.toString() : "", false);
    }

    /**
     * Setting the text fires the text watcher, so suggestions refresh for the new text before the
     * keyboard is shown.
     */
    private void updateInputView(String input) {
        if (mInput != null) {
            mInput.setText(input);
        }
        AppUtils.showKeyboard(mInput);
    }

    private void updateClearView(boolean show) {
        if (mClear != null) {
            mClear.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The flag here means hide, opposite to updateShopView, where true shows the content.
     */
    private void updateSearchView(boolean hide) {
        if (mSearchView != null) {
            mSearchView.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private void updateShopView(boolean show) {
        if (mShopView != null) {
            mShopView.setContentVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null rather than an empty string when the input is missing or empty.
     */
    private String getKeywordFromKeyboard() {
        String keyword = null;
        if (mInput != null && !TextUtils.isEmpty(mInput.getText())) {
            keyword = mInput.getText().toString();
        }
        return keyword;
    }

    private SearchPresenter mSearchPresenter;
    private SearchResultView mSearchView;

    /**
     * Every programmatic search reuses the search button's click, so the empty check and the view
     * switching stay in one place.
     */
    private void executeSearch() {
        if (mSearch != null) {
            mSearch.performClick();
        }
    }

    private void queryKeywordRelate(String keyword, boolean hotOrEmpty) {
        if (mSearchPresenter != null) {
            mSearchPresenter.updateSuggestions(keyword, hotOrEmpty);
        }
    }

    /**
     * The history saves the keyword as typed, while the page loads with the trimmed keyword; if
     * createSearchUrlCreator returns null, the keyword is saved but nothing loads.
     */
    private void queryKeywordList(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            SearchHistoryHelper.saveKeyword(getActivity(), keyword);

            if (mShopPresenter != null) {
                QueryBuilder queryBuilder = createSearchUrlCreator();
                if (queryBuilder != null) {
                    keyword = queryBuilder.trimKeyword(keyword);
                    mShopPresenter.loadPage(keyword, false);
                }
            }
        }
    }

    private ShopPresenter mShopPresenter;
    private ShopView mShopView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        // getString gives null when the key is missing, which the start-up step treats like empty.
        mSearchKeyword = arguments != null ? arguments.getString("search_keyword") : "";
        // mShopView was created in onViewCreated, which runs before this callback.
        mShopView.stopRefreshing();
        // The start-up step runs through postInit rather than directly here.
        postInit(mInitAction);
    }

    @Override
    public boolean canGoBack() {
        // Back presses are never handled inside this page, and goBack does nothing.
        return false;
    }

    @Override
    public void goBack() {

    }

    private void homeUp() {
        if (mSearchCallback != null) {
            mSearchCallback.homeUp();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops focus from the input as the view is torn down.
        if (mInput != null) {
            mInput.clearFocus();
        }
    }

    public abstract ActionHandler createUserLoginChecker();

    public abstract ActionParser createHrefParser();

    public abstract FormActionListener createFormClickListener();

    public abstract com.obnoren.protocol.image.CacheKeyCreator createCacheKeyCreator();

    public abstract Transformer createUrlCreator();

    public abstract QueryBuilder createSearchUrlCreator();

}
