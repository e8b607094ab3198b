/*
 * List item behind the show-all row: action 3 sends one insert event to the listener, bindData
 * with action 3 sets whether the section is expanded, and recordValues with action 3 re-arms the
 * event. CollapsibleGroup reads isExpanded to decide how many rows to show.
 */
package com.obnoren.search.section;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormItem;

import java.util.concurrent.atomic.AtomicBoolean;

public class ShowAllItem extends FormItem<Boolean> {

    private boolean expanded = false;
    private final AtomicBoolean toggled = new AtomicBoolean(false);

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void handleAction(int action, int position, FormEventListener listener) {
        super.handleAction(action, position, listener);
        switch (action) {
            case 3:
                // The flag is set even when the listener is null, so a second action 3 is dropped
                // until recordValues(3).
                if (toggled.compareAndSet(false, true) && listener != null) {
                    listener.onItemInserted(this, getGroup(), "", "", false, 0, false, false);
                }
                break;
        }
    }

    @Override
    public void bindData(int action, int position, Boolean data) {
        super.bindData(action, position, data);
        switch (action) {
            case 3:
                // A null payload counts as collapsed.
                expanded = data != null && data;
                break;
        }
    }

    @Override
    public void recordValues(int action, int position) {
        super.recordValues(action, position);
        switch (action) {
            case 3:
                toggled.compareAndSet(true, false);
                break;
        }
    }

    @Override
    public int getViewType() {
        return 10085;
    }
}
