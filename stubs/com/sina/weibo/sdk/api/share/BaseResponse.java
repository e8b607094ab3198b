/*
 * Stand-in for BaseResponse of the Weibo SDK (com.sina.weibo.sdk.api.share, not served here): the
 * Weibo app's answer as com.obnoren.sns.sina.WeiboResponseActivity reads it (0 ok, 1 cancelled,
 * 2 failed; type 1 is a post).
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {
    public int errCode;

    public abstract int getType();
}
