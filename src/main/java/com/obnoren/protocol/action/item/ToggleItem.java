/*
 * A toggle row that sends one update request for its ActionState detail and records the outcome,
 * all under action 1. handleAction sets `running` and calls target.onItemUpdated with the detail's
 * url, count and base value. bindData marks success or failure and bumps the detail count on
 * success. recordValues clears `running` so the next request can go.
 */
package com.obnoren.protocol.action.item;

import android.support.annotation.NonNull;

import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormItem;

import java.util.concurrent.atomic.AtomicBoolean;

public class ToggleItem extends FormItem<Boolean> {
    /**
     * Also returned as the view type.
     */
    private int typeCode;
    private final int level;
    private final int parentId;
    private boolean failed = false;
    private boolean autoRun;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private ActionState detail;

    public ToggleItem(int type, int parentId, int level,
            boolean autoRun) {
        this.typeCode = type;
        this.parentId = parentId;
        this.level = level;
        this.autoRun = autoRun;
    }

    public void setDetail(@NonNull ActionState detail) {
        this.detail = detail;
    }

    public ActionState getDetail() {
        return detail;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isDetailReady() {
        return detail != null && detail.isSatisfied();
    }

    /**
     * Closed means the detail reports enabled; with no detail it is never closed.
     */
    private boolean isDetailClosed() {
        return detail != null && detail.isEnabled();
    }

    public boolean isAutoRunnable() {
        return autoRun && !isDetailClosed();
    }

    public boolean isRunning() {
        return running.get();
    }

    @Override
    public boolean shouldAutoRun() {
        // Type 8 auto-runs only while idle, not failed, with autoRun set and the detail not
        // closed; any type also auto-runs when the base class says so.
        return (!running.get() && !failed && isAutoRunnable() &&
                typeCode == 8) || super.shouldAutoRun();
    }

    @Override
    public void handleAction(int action, int from, FormEventListener target) {
        super.handleAction(action, from, target);
        switch (action) {
            case 1: {
                // The flag is set even when target or detail is null, so nothing more is sent
                // until recordValues.
                if (running.compareAndSet(false, true)) {
                    if (target != null && detail != null) {
                        target.onItemUpdated(this, getGroup(), parentId, level,
                                detail.getUrl(), detail.getCount(), detail.getBaseValue(),
                                from);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void bindData(int action, int from, Boolean bundle) {
        super.bindData(action, from, bundle);
        switch (action) {
            case 1: {
                // A null bundle counts as failure; success needs detail to be set, as it is
                // dereferenced.
                boolean success = bundle != null && bundle;
                if (success) {
                    detail.incrementCount();
                }
                this.failed = !success;
                break;
            }
        }
    }

    @Override
    public void recordValues(int action, int from) {
        super.recordValues(action, from);
        switch (action) {
            case 1: {
                running.compareAndSet(true, false);
                break;
            }
        }
    }

    @Override
    public int getViewType() {
        return typeCode;
    }
}
