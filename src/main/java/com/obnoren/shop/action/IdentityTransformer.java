/*
 * Transformer that returns the action URL unchanged and ignores the index-sensitivity flag.
 */
package com.obnoren.shop.action;

class IdentityTransformer implements Transformer {

    @Override
    public String transform(String actionUrl, boolean indexSensitive) {
        return actionUrl;
    }
}
