/*
 * Stand-in for SendMessageToWX of the WeChat open SDK (com.tencent.mm.sdk.modelmsg, not served
 * here): the share request that com.obnoren.sns.wechat.WechatShare sends (type 2: a message to a
 * chat, scene 0, or to the timeline, scene 1).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }
    }
}
