package com.obnoren.shelf;

/**
 * 图书事件接口；
 */
public interface ShelfListener<ShelfData extends ShelfItem> {

    /**
     * 点击；
     */
    void onClick(ShelfHolder<ShelfData> holder, int position, ShelfData data);

    /**
     * 长点击；
     */
    void onLongClick(ShelfHolder<ShelfData> holder, int position, ShelfData data);

    /**
     * 删除点击；
     */
    void onDelClick(ShelfHolder<ShelfData> holder, int position, ShelfData data);

    /**
     * 处理Cover；
     */
    void onProcessCover(ShelfHolder<ShelfData> holder, int position, ShelfData data);

}
