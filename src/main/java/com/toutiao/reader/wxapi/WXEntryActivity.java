package com.toutiao.reader.wxapi;

import com.obnoren.sns.wechat.WechatResponseActivity;

/**
 * WeChat hands its sign-in and share results to this activity: its SDK calls the application
 * package's wxapi.WXEntryActivity.
 */
public class WXEntryActivity extends WechatResponseActivity {

    @Override
    public String getAppId() {
        return "YOUR_WECHAT_APP_ID";
    }
}
