/*
 * Stand-in for WebpageObject of the Weibo SDK (com.sina.weibo.sdk.api, not served here): the link
 * that com.obnoren.sns.sina.WeiboShareHandler posts.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
