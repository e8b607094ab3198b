/*
 * Wraps a StyleForm5 with an active flag and a state that computeState derives from the form's
 * HTML.
 */
package com.obnoren.protocol.action.item;

import android.text.TextUtils;

import com.obnoren.protocol.binary.FormEntity;

public class Form5Item extends BaseFormItem<FormEntity.StyleForm5, Object> {
    private FormEntity.StyleForm5 form;
    private int state = 0;
    private boolean active = false;

    public Form5Item(FormEntity.StyleForm5 form) {
        super(form);
        this.form = form;
    }

    public int computeState() {
        boolean emptyHtml = form != null && TextUtils.isEmpty(form.innerHtml);
        // With empty innerHtml the state alternates 1 and -1, going 0 to 1 to -1 to 1; a null form
        // or non-empty HTML resets it to 0.
        state = (emptyHtml ? (state == 1 ? -1 : 1) : 0);
        return state;
    }

    public FormEntity.StyleForm5 getForm() {
        return form;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
