/*
 * Collects StyleForm4 forms in insertion order under a fixed view type; getForms returns the live
 * list, so callers can change it.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.FormEntity;

import java.util.ArrayList;
import java.util.List;

public class Form4ListItem extends FormItemBase<FormEntity.StyleForm4, Object> {
    private final List<FormEntity.StyleForm4> forms = new ArrayList<>();

    public void addForm(FormEntity.StyleForm4 form) {
        forms.add(form);
    }

    public List<FormEntity.StyleForm4> getForms() {
        return forms;
    }

    @Override
    public int getViewType() {
        return 13;
    }
}
