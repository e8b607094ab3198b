/*
 * Declares the presenter for a search screen: setters supply the query builder, keyword mapper,
 * result formatter, result view, event listener and request tag, and two calls drive loading.
 * loadHotSearch fetches hot tags, while updateSuggestions refreshes suggestions as the user types.
 */
package com.obnoren.search.presenter;

import android.support.annotation.NonNull;

import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.search.data.QueryBuilder;
import com.obnoren.search.view.SearchResultView;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;

import com.obnoren.protocol.image.CacheKeyCreator;

public interface SearchPresenter {

    void setQueryBuilder(QueryBuilder builder);

    void setKeywordMapper(ActionParser mapper);

    void setResultFormatter(Transformer formatter);

    void setSearchView(@NonNull SearchResultView view);

    void setProtocolListener(FormActionListener listener);

    /**
     * A null tag falls back to CacheKeyCreator.DEFAULT.
     */
    void setRequestTag(final CacheKeyCreator tag);

    /**
     * load hot tags
     */
    void loadHotSearch();

    void updateSuggestions(final String keyword, final boolean delayable);

}
