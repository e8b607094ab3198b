/*
 * Collects StyleForm10 forms in insertion order alongside the slot number given at construction,
 * and reports a fixed view type; getForms exposes the live list.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.FormEntity;

import java.util.ArrayList;
import java.util.List;

public class Form10ListItem extends FormItemBase<FormEntity.StyleForm10, Object> {
    private final List<FormEntity.StyleForm10> forms = new ArrayList<>();
    private int slot;

    /**
     * The slot is kept as given, with no default for 0.
     */
    public Form10ListItem(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    public void addForm(FormEntity.StyleForm10 form) {
        forms.add(form);
    }

    public List<FormEntity.StyleForm10> getForms() {
        return forms;
    }

    @Override
    public int getViewType() {
        return 10;
    }
}
