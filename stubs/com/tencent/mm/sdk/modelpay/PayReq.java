/*
 * Stand-in for PayReq of the WeChat open SDK (com.tencent.mm.sdk.modelpay, not served here): the
 * payment request that com.obnoren.e.wxpay.WxPayHandler fills from the pay page's order. The
 * stand-in IWXAPI sends no request, so no payment is ever made or reported as paid.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
