/*
 * Contract for rewriting an action URL; the default returns it unchanged.
 */
package com.obnoren.shop.action;

public interface Transformer {

    Transformer DEFAULT = new IdentityTransformer();

    String transform(String actionUrl, boolean indexSensitive);
}
