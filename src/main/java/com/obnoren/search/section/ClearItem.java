/*
 * List item behind the clear row: action code 4 forwards one item-selected event to the listener,
 * and further code-4 actions are ignored until recordValues with code 4 resets the flag.
 */
package com.obnoren.search.section;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormItem;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClearItem extends FormItem<Boolean> {
    private final AtomicBoolean clicked = new AtomicBoolean(false);

    @Override
    public void handleAction(int action, int position, FormEventListener listener) {
        super.handleAction(action, position, listener);
        switch (action) {
            case 4:
                // compareAndSet lets exactly one call through even if two arrive together; a null
                // listener still sets the flag, so the next action is dropped until the reset.
                if (clicked.compareAndSet(false, true) && listener != null) {// 防止重复
                    listener.onItemSelected(this, getGroup(), position);
                }
                break;
        }
    }

    @Override
    public void bindData(int action, int position, Boolean data) {
        super.bindData(action, position, data);
    }

    @Override
    public void recordValues(int action, int position) {
        super.recordValues(action, position);
        switch (action) {
            case 4:
                clicked.compareAndSet(true, false);
                break;
        }
    }

    @Override
    public int getViewType() {
        return 10086;
    }
}
