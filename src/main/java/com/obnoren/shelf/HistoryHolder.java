/*
 * Base holder for one history page: it remembers the item and position the adapter bound and hands
 * them to the listener on a click or a cover request. bindItem has to run before notifyCover or a
 * click, or the listener receives a null item. A cover that arrives later can be checked with
 * isBoundItem, so it is only drawn if the holder still shows that item.
 */
package com.obnoren.shelf;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 历史记录UI封装；
 */
public abstract class HistoryHolder<HistoryData extends HistoryItem> implements View.OnClickListener {

    private HistoryData item;
    private int position;
    private HistoryListener<HistoryData> listener;

    public HistoryHolder(View itemView) {
        itemView.setOnClickListener(this);
    }

    final boolean isBoundItem(HistoryData data) {
        // Uses equals, so a different but equal item also counts as bound.
        return item != null && item.equals(data);
    }

    final void bindItem(HistoryData data, int position) {
        item = data;
        this.position = position;
    }

    final void setListener(HistoryListener<HistoryData> listener) {
        this.listener = listener;
    }

    final void notifyCover() {
        if (listener != null) {
            listener.onProcessCover(this, position, item);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(this, position, item);
        }
    }

    public abstract void bindData(HistoryData data);

    public abstract void updateCover(HistoryData data, Drawable cover);
}
