/*
 * Typed base for form items built from a style form; the constructor keeps nothing.
 */
package com.obnoren.protocol.action.item;

import android.support.annotation.NonNull;

import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.binary.FormEntity;

public abstract class BaseFormItem<F extends FormEntity.StyleForm, D> extends FormItem<D> {
    public BaseFormItem(@NonNull F form) {
    }
}
