package com.toutiao.reader;

import com.obnoren.sns.sina.WeiboResponseActivity;

/**
 * Weibo hands its share results to this activity, through the action
 * com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY that it declares in the manifest.
 */
public class WBShareActivity extends WeiboResponseActivity {

    @Override
    public String getAppKey() {
        return "YOUR_WEIBO_APP_KEY";
    }
}
