/*
 * Stand-in for WXTextObject of the WeChat open SDK (com.tencent.mm.sdk.modelmsg, not served here):
 * the plain text that com.obnoren.sns.wechat.WechatShare shares when there is no link.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;
}
