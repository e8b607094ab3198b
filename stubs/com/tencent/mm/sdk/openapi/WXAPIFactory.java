/*
 * Stand-in for WXAPIFactory of the WeChat open SDK (com.tencent.mm.sdk.openapi, not served here;
 * called by com.obnoren.sns.wechat.WechatSdkHelper). There is no WeChat app on this device to talk
 * to: the IWXAPI it gives says WeChat is not installed and supports no API level, registers
 * nothing, sends no request (so a sign-in never comes back and the user stays not signed in, a
 * share never reports success and a WeChat payment never reports paid), and
 * finds no WeChat answer in any intent it is handed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NoWechatApi();
    }

    private static class NoWechatApi implements IWXAPI {

        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return false;
        }

        @Override
        public int getWXAppSupportAPI() {
            return 0;
        }
    }
}
