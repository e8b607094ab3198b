/*
 * Typed base for form items; declares no members of its own.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.binary.FormEntity;

public abstract class FormItemBase<F extends FormEntity.StyleForm, D> extends FormItem<D> {
}
