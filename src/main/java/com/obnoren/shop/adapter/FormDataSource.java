package com.obnoren.shop.adapter;

import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;

/**
 * Positions are adapter positions. ShopItemDecoration treats a null child or group as no
 * neighbour.
 */
public interface FormDataSource {

    /**
     * Get the FormGroup at position
     */
    public FormGroup getFormGroup(int formGroupPosition);

    /**
     * Get Form Item at position
     */
    public FormItem getFormChild(int childPosition);

    /**
     * Return index of the given FormGroup
     */
    public int indexOfFormGroupls(FormGroup formGroup);
}
