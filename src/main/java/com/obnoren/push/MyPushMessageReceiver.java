package com.obnoren.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

/**<p>百度推送消息接收
 */
public class MyPushMessageReceiver extends PushMessageReceiver {

    /**
     * 绑定请求的结果回调，将绑定信息以广播发出。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值
     * @param appid     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 向服务端发送此请求时的requestId
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        Log.e("onBind", "errorCode: " + errorCode + "; appid: " + appid + "; userId: " + userId + "; channelId: " + channelId + "; requestId: " + requestId);
        // The process name is looked up through ActivityManager on every bind, only for this log
        // line.
        Log.e("onBind", getProcessName(context));

        // All events here share one broadcast action, and listeners tell them apart by push_type:
        // 0 is bind, 1 is notification click, 2 is pass-through message.
        Intent intent = new Intent();
        intent.setAction("com.obnoren.push.action.PUSH_PD");
        // errorCode is logged but not put in the broadcast.
        intent.putExtra("push_type", 0);
        intent.putExtra("push_app_id", appid);
        intent.putExtra("push_user_id", userId);
        intent.putExtra("push_channel_id", channelId);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the name of the running process whose pid matches this one, or an empty string when
     * none is listed.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses()) {
            if (runningAppProcessInfo.pid == pid) {
                return runningAppProcessInfo.processName;
            }
        }
        return "";
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        Intent intent = new Intent();
        intent.setAction("com.obnoren.push.action.PUSH_PD");
        // Type 2 puts the message under push_description, the same key a click uses for its
        // description, and carries no title.
        intent.putExtra("push_type", 2);
        intent.putExtra("push_description", message);
        intent.putExtra("push_custom_content", customContentString);
        context.sendBroadcast(intent);
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        Log.i("onNotificationClicked", "title: " + title + "; description: " + description + "; customContentString: " + customContentString);

        Intent intent = new Intent();
        intent.setAction("com.obnoren.push.action.PUSH_PD");
        // Type 1 forwards the title, description and custom content of the clicked notification.
        intent.putExtra("push_type", 1);
        intent.putExtra("push_title", title);
        intent.putExtra("push_description", description);
        intent.putExtra("push_custom_content", customContentString);
        context.sendBroadcast(intent);
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        // Arrival is only logged and no broadcast is sent, so listeners hear of a notification
        // only when it is clicked.
        Log.i("onNotificationArrived", "title: " + title + "; description: " + description + "; customContentString: " + customContentString);
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context     上下文
     * @param errorCode   错误码
     * @param successTags 设置成功的tag
     * @param failTags    设置失败的tag
     * @param requestId   分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        // Tag and unbind results are only logged. Nothing is forwarded to the app.
        Log.i("onSetTags", "errorCode: " + errorCode + "; requestId: " + requestId);
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context     上下文
     * @param errorCode   错误码
     * @param successTags 成功删除的tag
     * @param failTags    删除失败的tag
     * @param requestId   分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
        Log.i("onDelTags", "errorCode: " + errorCode + "; requestId: " + requestId);
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param tags       当前应用设置的所有tag。
     * @param requestId  分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        Log.i("onListTags", "errorCode: " + errorCode + "; requestId: " + requestId);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        Log.i("onUnbind", "errorCode: " + errorCode + "; requestId: " + requestId);
    }
}
