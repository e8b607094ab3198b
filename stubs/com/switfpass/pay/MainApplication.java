/*
 * Stand-in for MainApplication of the SwiftPass payment SDK (com.switfpass.pay, not served here):
 * the constants com.obnoren.e.h5pay.H5PayImpl takes from it. SwiftPass's gateway can't be had
 * here, so the gateway is a name that never resolves (.invalid): an order request fails, no order
 * is created, and nothing is paid.
 */
package com.switfpass.pay;

public class MainApplication {

    public static final String PAY_GATEWAY = "https://pay.swiftpass.invalid/pay/gateway";

    public static final String PAY_WX_WAP = "pay.weixin.wappay";
}
