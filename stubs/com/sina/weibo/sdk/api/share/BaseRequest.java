/*
 * Stand-in for BaseRequest of the Weibo SDK (com.sina.weibo.sdk.api.share, not served here): a
 * request to the Weibo app, or from it to com.obnoren.sns.sina.WeiboResponseActivity.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
