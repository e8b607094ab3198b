/*
 * Supplies what the pager and tab bar need to show one shop tab.
 */
package com.obnoren.shop;

public interface ShopTab {

    int getId();

    /**
     *  商城链接
     */
    String getUrl();

    /**
     *  显示的标题
     */
    String getTitle();

    /**
     *  显示的图片
     */
    int getImageRes();

    /**
     *  相关更新标识
     */
    boolean isHintVisible();

}
