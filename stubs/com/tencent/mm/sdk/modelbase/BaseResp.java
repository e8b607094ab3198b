/*
 * Stand-in for BaseResp of the WeChat open SDK (com.tencent.mm.sdk.modelbase, not served here): an
 * answer of WeChat as com.obnoren.sns.wechat.WechatResponseActivity reads it (error code, type).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;

    public abstract int getType();
}
