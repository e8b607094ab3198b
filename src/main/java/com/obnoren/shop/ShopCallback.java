/*
 * Lets a shop page pass navigation-up and search requests to its host.
 */
package com.obnoren.shop;

public interface ShopCallback {
    void homeUp();
    void showSearchUI();

}
