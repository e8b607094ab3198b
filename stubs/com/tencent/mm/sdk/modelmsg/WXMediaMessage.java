/*
 * Stand-in for WXMediaMessage of the WeChat open SDK (com.tencent.mm.sdk.modelmsg, not served
 * here): the shared message that com.obnoren.sns.wechat.WechatShare builds (title, description,
 * thumbnail and a web page or text object).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** What a message carries: WXWebpageObject or WXTextObject. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
