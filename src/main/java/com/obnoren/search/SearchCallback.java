/*
 * Receives the search page's request to leave, sent after navigation hides the keyboard.
 */
package com.obnoren.search;

/**<p>搜索页回调接口
 */
public interface SearchCallback {

    void homeUp();

}
