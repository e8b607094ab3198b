package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.FormEntity;

/**
 * Same shape as Form11Item and built on the same StyleForm10; only the getViewType value differs
 * (9 here, 11 there).
 */
public class Form10Item extends BaseFormItem<FormEntity.StyleForm10, Object> {
    private FormEntity.StyleForm10 form;
    private int slot;

    public Form10Item(int slot, FormEntity.StyleForm10 form) {
        super(form);
        this.slot = slot;
        this.form = form;
    }

    public FormEntity.StyleForm10 getForm() {
        return form;
    }

    @Override
    public int getColumnCount() {
        // Returns the slot passed to the constructor rather than the inherited value.
        return slot;
    }

    @Override
    public int getViewType() {
        return 9;
    }
}
