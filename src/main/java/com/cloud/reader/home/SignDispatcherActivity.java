/*
 * Receives taps on the sign-in notification and routes them. When the activity stack has no
 * screen, it starts the main CloudReader screen with a push_sign extra and closes itself.
 * Otherwise it shows a waiting indicator on the top screen and waits for LoginGate to have a
 * session. It then calls SignService to sign in and closes itself once the sign request or the
 * network check ends.
 */
package com.cloud.reader.home;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.zone.account.LoginGate;
import com.obnoren.app.EventBusActivity;
import com.obnoren.protocol.binary.NdActionData;

/**
 * 用于push推送的签到分发
 */
public class SignDispatcherActivity extends EventBusActivity {

    /**
     * Boolean extra set to true by SignNotificationReceiver and read by doPushClick.
     */
    public static final String TAG_FROM_NOTIFY = "from_notify";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doPushClick(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap that reaches an existing instance arrives here instead of onCreate,
        // so it is dispatched the same way.
        doPushClick(intent);
    }


    private void doPushClick(final Intent intent) {
        Logger.error("$$$$$$$$$$");

        // Stays false when the intent is null or carries no from_notify extra.
        boolean bSign = false;

        if (intent != null) {
            bSign = intent.getBooleanExtra(TAG_FROM_NOTIFY, false);
        }
        final boolean bFromSign = bSign;
        // 从push点击进入，从栈顶拿出当前界面
        BaseActivity activity = ActivityStack.getInstance().getFromTop(0);
        if (activity == null) {
            // 当前没有界面，则组建启动Intent
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setComponent(new ComponentName(getPackageName(), CloudReader.class.getName()));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Forwards the from_notify value under the key push_sign.
            i.putExtra("push_sign", bFromSign);
            startActivity(i);

            // 销毁Dispatcher
            finish();
        } else {
            // 界面已经存在，则发起签到请求
            activity.showWaiting(true, 0);
            LoginGate.getInstance().requireLogin(activity, new LoginGate.LoginCallback() {
                @Override
                public void showNetError(boolean bOk) {
                    super.showNetError(bOk);
                    // On a network error the dispatcher closes without sending a sign request.
                    finish();
                }

                @Override
                public void onSessionReady() {
                    // Runs only once LoginGate reports a ready session.
                    SignService.getInstance().requestSign(SignDispatcherActivity.this,
                            new SignService.SignCallback() {
                                @Override
                                public void onSuccess(NdActionData actionData) {
                                    if (activity != null) {
                                        activity.hideWaiting();
                                    }

                                    // 销毁Dispatcher
                                    finish();
                                }

                                @Override
                                public void onFailure(NdActionData actionData) {
                                    if (activity != null) {
                                        activity.hideWaiting();
                                    }

                                    // 销毁Dispatcher
                                    finish();
                                }
                            });
                }
            });
        }
    }
}
