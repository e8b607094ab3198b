/*
 * Stands in for com.third.cmread.order.CmreadOrder of the China Mobile reading (CMRead) SDK,
 * which is not served: holder of the order result callback.
 */
package com.third.cmread.order;

import com.third.cmread.CmreadException;

public final class CmreadOrder {

    private CmreadOrder() {
    }

    public interface OrderCallback {
        void onSuccess();

        void onFailure(CmreadException error);
    }
}
