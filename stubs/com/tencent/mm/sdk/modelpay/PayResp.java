/*
 * Stand-in for PayResp of the WeChat open SDK (com.tencent.mm.sdk.modelpay, not served here): the
 * answer to a payment as com.obnoren.e.wxpay.PayResultActivity receives it. The stand-in IWXAPI
 * hands on no answer, so none is ever made.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
