package com.obnoren.broadcast;

import android.os.Bundle;

/**
 * 事件监听
 */
public interface EventListener {
    /**
     * 事件回调
     *
     * @param event   事件标记
     * @param message 消息码
     * @param b       数据包
     */
    void onEvent(String event, String message, Bundle b);
}
