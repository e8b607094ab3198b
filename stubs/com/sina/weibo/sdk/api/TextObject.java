/*
 * Stand-in for TextObject of the Weibo SDK (com.sina.weibo.sdk.api, not served here): the text
 * that com.obnoren.sns.sina.WeiboShareHandler posts when there is no link.
 */
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
