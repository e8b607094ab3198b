/*
 * Collects StyleForm2 forms in insertion order with a repeat count, under a fixed view type.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.FormEntity;

import java.util.ArrayList;
import java.util.List;

public class Form2ListItem extends FormItemBase<FormEntity.StyleForm2, Object> {
    private final List<FormEntity.StyleForm2> forms = new ArrayList<>();
    private int repeatCount = 3;

    public Form2ListItem(int repeatCount) {
        // Zero becomes the default 3; any other value, including a negative one, is kept. Example:
        // 0 gives 3, 5 gives 5.
        this.repeatCount = (repeatCount == 0) ? 3 : repeatCount;
    }

    public void addForm(FormEntity.StyleForm2 form) {
        forms.add(form);
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public List<FormEntity.StyleForm2> getForms() {
        return forms;
    }

    @Override
    public int getViewType() {
        return 12;
    }
}
