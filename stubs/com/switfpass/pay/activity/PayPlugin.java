/*
 * Stand-in for PayPlugin of the SwiftPass payment SDK (com.switfpass.pay.activity, not served
 * here; called by com.obnoren.e.h5pay.H5PayImpl). There is no SwiftPass pay page to open: no
 * payment screen starts, so no result ever comes back and nothing is paid.
 */
package com.switfpass.pay.activity;

import android.app.Activity;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {

    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
    }
}
