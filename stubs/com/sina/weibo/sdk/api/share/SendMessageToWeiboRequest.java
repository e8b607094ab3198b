/*
 * Stand-in for SendMessageToWeiboRequest of the Weibo SDK (com.sina.weibo.sdk.api.share, not
 * served here): the post request that com.obnoren.sns.sina.WeiboShareHandler sends.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;
}
