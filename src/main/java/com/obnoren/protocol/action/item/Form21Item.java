/*
 * Wraps a StyleForm21 and, as a BoundsListener, keeps the bounds last passed to applyBounds;
 * getBounds returns that Rect, or null before the first call.
 */
package com.obnoren.protocol.action.item;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.obnoren.protocol.form.BoundsListener;
import com.obnoren.protocol.binary.FormEntity;

public class Form21Item extends BaseFormItem<FormEntity.StyleForm21, Object>
        implements BoundsListener {
    private FormEntity.StyleForm21 form;
    private Rect bounds;

    public Form21Item(@NonNull FormEntity.StyleForm21 form) {
        super(form);
        this.form = form;
    }

    @Override
    public void applyBounds(Rect bounds) {
        // Stores the reference, so later changes to the caller's Rect show through getBounds.
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    public FormEntity.StyleForm21 getForm() {
        return form;
    }

    @Override
    public int getViewType() {
        return 22;
    }
}
