package com.obnoren.shelf;

import android.view.View;

/**
 * 书架相关跳转；
 */
public interface ShelfNavigator {

    /**
     * Menu事件；
     */
    void onMenuClicked(boolean showMenuUI);

    /**
     * 显示Ftp上传；
     */
    void showFtpUI();

    /**
     * 显示文件浏览器；
     */
    void showFileBrowerUI();

    /**
     * 显示历史记录；
     */
    void showHistoryUI();

    /**
     * 打开商店；
     */
    void showShopUI();

    /**
     * 添加忽略View；
     */
    void addIgnoredView(View ignoredView);
}
