/*
 * Stand-in for WXWebpageObject of the WeChat open SDK (com.tencent.mm.sdk.modelmsg, not served
 * here): the link that com.obnoren.sns.wechat.WechatShare shares.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
