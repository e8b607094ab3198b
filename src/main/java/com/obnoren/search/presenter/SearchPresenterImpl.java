/*
 * Drives a search screen by combining stored search history with remote requests. Hot search and
 * suggestion loads share one chain: the query builder yields text, the keyword mapper turns it
 * into a request, the result formatter turns that request's value into a URL, and HttpProtocol
 * fetches and parses it with the current request tag before a callback hands the data to the view.
 * updateSuggestions shows stored history at once and then schedules one remote request 300 ms
 * later, replacing any earlier request still waiting. Without a query builder no remote request is
 * sent, and without a view, results and form events are dropped.
 */
package com.obnoren.search.presenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.NdHotSearchData;
import com.obnoren.protocol.binary.NdStyleFormData;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.Converter;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;
import com.obnoren.search.data.QueryBuilder;
import com.obnoren.search.data.SearchHistoryHelper;
import com.obnoren.search.view.SearchResultView;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.ActionRequest;
import com.obnoren.shop.action.Transformer;

import java.util.Date;
import java.util.Map;

import com.obnoren.protocol.image.CacheKeyCreator;

public class SearchPresenterImpl implements SearchPresenter {

    private final Object lock = new Object();

    private Context context;
    private SearchResultView searchView;
    private QueryBuilder queryBuilder;
    /**
     * The mapper and formatter start at their defaults, and their setters map null back to those
     * defaults, so neither field is ever null.
     */
    private ActionParser keywordMapper = ActionParser.DEFAULT;
    private Transformer resultFormatter = Transformer.DEFAULT;
    private FormActionListener protocolListener;

    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that built the presenter, and delayed suggestions run on that thread.
     */
    private Handler handler;
    /**
     * The suggestion request scheduled but not yet run; it is null once it runs or if none was
     * scheduled.
     */
    private Runnable pendingSuggestion;

    private CacheKeyCreator requestTag = CacheKeyCreator.DEFAULT;

    public SearchPresenterImpl(final Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    @Override
    public void setSearchView(@NonNull SearchResultView view) {
        this.searchView = view;
        // Setting a view routes its form events into protocolCallback, which forwards them to the
        // listener or handles history clearing.
        this.searchView.setFormCallback(protocolCallback);
    }

    @Override
    public void setQueryBuilder(QueryBuilder builder) {
        this.queryBuilder = builder == null ? null : builder;
    }

    @Override
    public void setKeywordMapper(ActionParser mapper) {
        this.keywordMapper = mapper == null ? ActionParser.DEFAULT : mapper;
    }

    @Override
    public void setResultFormatter(Transformer formatter) {
        this.resultFormatter = formatter == null ? Transformer.DEFAULT : formatter;
    }

    @Override
    public void setRequestTag(CacheKeyCreator tag) {
        this.requestTag = tag == null ? CacheKeyCreator.DEFAULT : tag;
    }

    @Override
    public void setProtocolListener(FormActionListener listener) {
        this.protocolListener = listener;
    }

    @Override
    public void loadHotSearch() {
        if (this.queryBuilder != null) {
            final String originKeyword = this.queryBuilder.getKeyword();
            ActionRequest request = this.keywordMapper.parse(originKeyword);
            // Hot search results are parsed as NdHotSearchData and shown through
            // hotSearchCallback; nothing is fetched when no query builder is set.
            fetchData(request.getValue(), false,
                    new ProtocolParser<>(NdHotSearchData.class), hotSearchCallback);
        }
    }

    @Override
    public void updateSuggestions(String keyword, boolean delayable) {
        // This history lookup opens, queries and closes the database synchronously on the calling
        // thread.
        String[] suggestions = SearchHistoryHelper.queryHistory(context, keyword);
        if (this.searchView != null) {
            this.searchView.showFormGroups(keyword, suggestions);
            this.searchView.refresh();
        }
        // An empty keyword still shows history but schedules no remote request. Typing "a", "ab",
        // "abc" less than 300 ms apart removes each earlier task, so only "abc" is fetched, 300 ms
        // after the last call.
        if (!TextUtils.isEmpty(keyword) && handler != null) {
            if (this.pendingSuggestion != null) {
                this.handler.removeCallbacks(this.pendingSuggestion);
            }
            this.pendingSuggestion = new SuggestionRunnable(keyword);
            this.handler.postDelayed(this.pendingSuggestion, 300L);
        }
    }

    protected final <T extends BaseNdData> void fetchData(String url, boolean cacheEnable,
                                                          Converter<T, byte[]> parser, ResponseCallback<T> callback) {
        // cacheEnable reaches only the formatter as its second argument; the fetch itself always
        // goes through getBytesUncached.
        HttpProtocol.getInstance().getBytesUncached(
                buildUrl(url, cacheEnable), this.requestTag, parser, callback);
    }

    private String buildUrl(String origin, boolean needCity) {
        return this.resultFormatter.transform(origin, needCity);
    }

    /**
     * Field initializers run before the constructor body, so this listener exists by the time
     * setSearchView registers it.
     */
    private FormEventListener protocolCallback = new FormEventListener() {
        @Override
        public void onEvent(FormItem host, String event, Map<String, String> params) {
            if (protocolListener != null) {
                protocolListener.onEvent(host, event, params);
            }
        }

        @Override
        public void onEventSent(FormItem host, String event, Map<String, String> params) {
            if (protocolListener != null) {
                protocolListener.onEventSent(host, event, params);
            }
        }

        @Override
        public void onItemSelected(FormItem host, FormGroup item, int index) {
            // For items of view type 10086, stored history is deleted first, then the item is
            // rebound with argument 4, the view is cleared and refreshed, and values are recorded.
            if (host.getViewType() == 10086) {
                SearchHistoryHelper.clearHistory(context);
                host.bindData(4, index, true);
                if (searchView != null) {
                    searchView.clear();
                    searchView.refresh();
                }
                host.recordValues(4, index);
            }
        }

        @Override
        public void onItemInserted(FormItem host, FormGroup item,
                                   String source, String value, boolean enable,
                                   int index, boolean expanded, boolean animated) {
            // Items of view type 10085 get the same rebind, refresh and record steps with argument
            // 3, but stored history is left untouched.
            if (host.getViewType() == 10085) {
                host.bindData(3, index, true);
                if (searchView != null) {
                    searchView.refresh();
                }
                host.recordValues(3, index);
            }
        }

        // The remaining form events are ignored by this presenter.
        @Override
        public void onItemUpdated(FormItem host, FormGroup item,
                                  int start, int before, String newValue,
                                  int newCount, int original, int reserved) {

        }

        @Override
        public void onItemAdded(FormItem host, FormGroup item, String source, String value, int index, boolean notify) {

        }

        @Override
        public void onAction(FormItem host, FormEvents.FormAction event, Bundle extras) {

        }

        @Override
        public void onTrack(String path, String... args) {

        }
    };

    private ResponseCallback<NdHotSearchData> hotSearchCallback = new ResponseCallback<NdHotSearchData>() {
        @Override
        public void onSuccess(String tag, Object extra, Date updatedAt, NdHotSearchData data, boolean cache) {
            if (searchView != null) {
                searchView.showHotSearch(updatedAt, data);
                searchView.refresh();
            }
        }

        // A failed hot search request leaves the view unchanged.
        @Override
        public void onError(String tag, Object extra, Exception e) {

        }
    };

    /**
     * The answer carries the keyword it was asked for, so the view can drop answers to keywords
     * typed earlier.
     */
    private ResponseCallback<NdStyleFormData> styleFormCallback(final String keyword) {
        return new ResponseCallback<NdStyleFormData>() {
        @Override
        public void onSuccess(String tag, Object extra, Date updatedAt, NdStyleFormData data, boolean cache) {
            if (searchView != null) {
                searchView.updateStyleForm(keyword, updatedAt, data);
                searchView.refresh();
            }
        }

        @Override
        public void onError(String tag, Object extra, Exception e) {

        }
        };
    }

    private class SuggestionRunnable implements Runnable {

        /**
         * Holds the keyword as it was when the request was scheduled, not whatever the user has
         * typed since.
         */
        private String keyword;

        public SuggestionRunnable(String keyword) {
            this.keyword = keyword;
        }

        @Override
        public void run() {
            // Clearing the pending reference first means a later updateSuggestions has no finished
            // task to remove; it happens even when no query builder is set.
            SearchPresenterImpl.this.pendingSuggestion = null;
            if (queryBuilder != null) {
                // The typed keyword is turned into a query here, and the mapper's request value
                // then goes through fetchData to become the URL.
                final String query = queryBuilder.buildQuery(keyword);
                ActionRequest actionRequest = keywordMapper.parse(query);
                fetchData(actionRequest.getValue(), false,
                        new ProtocolParser<>(NdStyleFormData.class), styleFormCallback(keyword));
            }
        }
    }

}
