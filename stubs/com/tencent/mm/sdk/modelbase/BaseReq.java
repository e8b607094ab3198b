/*
 * Stand-in for BaseReq of the WeChat open SDK (com.tencent.mm.sdk.modelbase, not served here): a
 * request to WeChat, such as SendAuth.Req sent by com.obnoren.sns.wechat.WechatAuthHandler, the
 * SendMessageToWX.Req of WechatShare and the PayReq of com.obnoren.e.wxpay.WxPayHandler.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();
}
