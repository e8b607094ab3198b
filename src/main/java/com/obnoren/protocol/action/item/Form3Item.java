/*
 * Wraps a StyleForm3 with a label, an optional flag and a fixed width that overrides the column
 * count when positive.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.FormEntity;

public class Form3Item extends BaseFormItem<FormEntity.StyleForm3, Object> {
    private FormEntity.StyleForm3 form;
    private String label;
    private int fixedWidth;
    private boolean flagged;

    public Form3Item(FormEntity.StyleForm3 form, String label, int fixedWidth) {
        super(form);
        this.form = form;
        this.label = label;
        this.fixedWidth = fixedWidth;
    }

    /**
     * The three-argument constructor leaves flagged false; the argument order differs here, with
     * flagged before fixedWidth.
     */
    public Form3Item(FormEntity.StyleForm3 form, String label,
            boolean flagged, int fixedWidth) {
        super(form);
        this.form = form;
        this.label = label;
        this.flagged = flagged;
        this.fixedWidth = fixedWidth;
    }

    public FormEntity.StyleForm3 getForm() {
        return form;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public int getColumnCount() {
        // Example: fixedWidth 4 gives 4; 0 or less falls back to the base column count.
        return fixedWidth > 0 ? fixedWidth : super.getColumnCount();
    }

    @Override
    public int getViewType() {
        return 20;
    }
}
