package com.obnoren.shelf;

/**
 * 书架模式事件接口状态切换；
 */
public interface ShelfModeListener {

    /**
     * 模式发生切换；
     */
    void onModeChanged(int shelfMode);

}
