/*
 * Declares how a search keyword is supplied, trimmed and turned into a query.
 */
package com.obnoren.search.data;

public interface QueryBuilder {

    String getKeyword();

    String trimKeyword(String origin);

    String buildQuery(String origin);
}
