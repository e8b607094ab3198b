/*
 * Collects StyleForm1 forms and derives one countdown for the group, shown with view type 1.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.FormEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 带有倒计时的表格集合
 */
public class TimedFormHolder extends FormItemBase<FormEntity.StyleForm1, Object> {

    private final List<FormEntity.StyleForm1> forms = new ArrayList<>();

    private long timeoutMillis;

    public void addForm(FormEntity.StyleForm1 form) {
        this.forms.add(form);
        // The timer is in seconds and only the first non-zero one counts; a first timer of 30
        // gives 30000 ms, while a first timer of 0 lets the next form set it.
        if (timeoutMillis == 0) {
            timeoutMillis = form.timer * 1000L;
        }
    }

    public List<FormEntity.StyleForm1> getForms() {
        return forms;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
