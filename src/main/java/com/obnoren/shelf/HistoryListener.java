package com.obnoren.shelf;

/**
 * 历史记录事件接口；
 */
public interface HistoryListener<HistoryData extends HistoryItem> {

    /**
     * 点击；
     */
    void onClick(HistoryHolder<HistoryData> holder, int position, HistoryData data);

    /**
     * 处理Cover；
     */
    void onProcessCover(HistoryHolder<HistoryData> holder, int position, HistoryData data);
}
