/*
 * Stand-in for WeiboMessage of the Weibo SDK (com.sina.weibo.sdk.api, not served here): the post
 * that com.obnoren.sns.sina.WeiboShareHandler sends.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
