/*
 * Callback interface that receives a Rect of bounds through its single applyBounds method.
 */
package com.obnoren.protocol.form;

import android.graphics.Rect;

public interface BoundsListener {
    void applyBounds(Rect bounds);
}
