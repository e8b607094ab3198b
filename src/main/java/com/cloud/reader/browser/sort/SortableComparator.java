/*
 * Comparator contract plus a cache reset and a secondary-order switch.
 */
package com.cloud.reader.browser.sort;

import java.util.Comparator;

public interface SortableComparator<T> extends Comparator<T>
{
    public void reset();
    public void setSecondaryOrder(Boolean isSecond);
}
