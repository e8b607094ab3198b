/*
 * Stands in for com.third.cmread.CmreadException of the China Mobile reading (CMRead) SDK, which
 * is not served: the error an order or fetch of that SDK reports.
 */
package com.third.cmread;

public class CmreadException extends Exception {

    public CmreadException(String message) {
        super(message);
    }
}
