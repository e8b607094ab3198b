/*
 * Callback that receives a pair of item positions, first and last.
 */
package com.obnoren.shop.adapter;

public interface FormPositionListener {

    public void onPositionsChanged(int firstItemPos, int lastItemPos);
}
