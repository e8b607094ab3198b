/*
 * Contract for turning an action URL into an ActionRequest, with a shared default parser.
 */
package com.obnoren.shop.action;

public interface ActionParser {

    ActionParser DEFAULT = new DefaultActionParser();

    ActionRequest parse(String url);
}
