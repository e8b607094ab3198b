package com.toutiao.reader.wxapi;

import com.obnoren.e.wxpay.PayResultActivity;

/**
 * WeChat hands its payment results to this activity: its SDK calls the application package's
 * wxapi.WXPayEntryActivity.
 */
public class WXPayEntryActivity extends PayResultActivity {

    @Override
    protected String getAppId() {
        return "YOUR_WECHAT_APP_ID";
    }
}
