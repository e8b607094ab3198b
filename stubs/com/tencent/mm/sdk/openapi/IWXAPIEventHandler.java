/*
 * Stand-in for IWXAPIEventHandler of the WeChat open SDK (com.tencent.mm.sdk.openapi, not served
 * here): what com.obnoren.sns.wechat.WechatResponseActivity implements to take WeChat's requests
 * and responses from IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
