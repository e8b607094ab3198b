/*
 * Stand-in for BaseMediaObject of the Weibo SDK (com.sina.weibo.sdk.api, not served here): what
 * com.obnoren.sns.sina.WeiboShareHandler puts into a WeiboMessage (a TextObject or WebpageObject).
 */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
}
