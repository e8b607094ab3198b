/*
 * Stand-in for ConstantsAPI of the WeChat open SDK (com.tencent.mm.sdk.constants, not served here):
 * the answer type of a WeChat payment, as com.obnoren.e.wxpay.PayResultActivity tells it apart.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {

    int COMMAND_PAY_BY_WX = 5;
}
