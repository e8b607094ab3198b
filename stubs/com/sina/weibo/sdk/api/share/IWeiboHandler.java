/*
 * Stand-in for IWeiboHandler of the Weibo SDK (com.sina.weibo.sdk.api.share, not served here):
 * what com.obnoren.sns.sina.WeiboResponseActivity implements to take the Weibo app's requests and
 * answers from IWeiboShareAPI.handleWeiboResponse.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Request {
        void onRequest(BaseRequest request);
    }

    interface Response {
        void onResponse(BaseResponse response);
    }
}
