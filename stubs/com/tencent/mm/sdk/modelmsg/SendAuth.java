/*
 * Stand-in for SendAuth of the WeChat open SDK (com.tencent.mm.sdk.modelmsg, not served here): the
 * sign-in request that com.obnoren.sns.wechat.WechatAuthHandler sends (type 1, scope and state)
 * and the answer carrying the authorization code that WechatResponseActivity reads.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
