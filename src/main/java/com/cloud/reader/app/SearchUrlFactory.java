package com.cloud.reader.app;

import android.text.TextUtils;

import com.cloud.reader.common.UrlUtils;
import com.obnoren.search.data.QueryBuilder;

import java.net.URLEncoder;

/**
 * Search requests of the book store: hot words, suggestions for typed text and the result page of
 * a keyword.
 */
public class SearchUrlFactory implements QueryBuilder {
    private static final String SEARCH_URL = "http://books.example/Service/Api.ashx?act=";
    private static final int ACT_HOT_WORDS = 5001;
    private static final int ACT_SUGGEST = 5002;
    private static final int ACT_RESULT = 5003;

    public static SearchUrlFactory create() {
        return new SearchUrlFactory();
    }

    /** The hot-words request. */
    @Override
    public String getKeyword() {
        return UrlUtils.withCommonParams(SEARCH_URL + ACT_HOT_WORDS);
    }

    /** The result page of a keyword, without its surrounding blanks. */
    @Override
    public String trimKeyword(String origin) {
        return buildUrl(ACT_RESULT, origin == null ? "" : origin.trim());
    }

    /** The suggestion request for typed text. */
    @Override
    public String buildQuery(String origin) {
        return buildUrl(ACT_SUGGEST, origin);
    }

    private static String buildUrl(int act, String keyword) {
        String encoded = "";
        if (!TextUtils.isEmpty(keyword)) {
            try {
                encoded = URLEncoder.encode(keyword, "UTF-8");
            } catch (Exception e) {
                encoded = keyword;
            }
        }
        return UrlUtils.withCommonParams(SEARCH_URL + act + "&keyword=" + encoded);
    }
}
