/*
 * Stand-in for BaseReq of the WeChat open SDK (com.tencent.mm.sdk.modelbase, not served here): a
 * request to WeChat, such as SendAuth.Req sent by com.obnoren.sns.wechat.WechatAuthHandler.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
