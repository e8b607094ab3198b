package com.obnoren.protocol.action.item;

import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ItemListener;

/**
 * Carries a listener set through setTarget and reports the fixed value 7 from getViewType.
 */
public class SlotItem extends FormItem<Object> {
    private ItemListener target;

    public void setTarget(ItemListener target) {
        // Stores the reference as given; getTarget returns null until this is called.
        this.target = target;
    }

    public ItemListener getTarget() {
        return target;
    }

    @Override
    public int getViewType() {
        return 7;
    }
}
