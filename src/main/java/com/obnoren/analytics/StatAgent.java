/*
 * Wraps the mobstat StatService behind a lazily created singleton. init sets the app key, channel,
 * session timeout, crash logging and the app-start send strategy. After that, events and page
 * resume/pause calls go to the same static service, so init should run before any recording
 * method.
 */
package com.obnoren.analytics;

import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

/**
 * @Description: uapp.baidu.com 统计
 */
public class StatAgent {

    /**
     * Holder idiom: INSTANCE is built when the holder class first loads, and class initialization
     * makes it a single instance.
     */
    public static StatAgent getInstance() {
        return StatAgent.StatAgentHolder.INSTANCE;
    }

    private static class StatAgentHolder {
        private static final StatAgent INSTANCE = new StatAgent();
    }

    private StatAgent(){
    }

    public void init(Context context, String appKey, String channel){
        StatService.setAppKey(appKey);
        StatService.setAppChannel(context, channel, true);
        StatService.setSessionTimeOut(30);
        StatService.setOn(context, StatService.EXCEPTION_LOG);
        StatService.setLogSenderDelayed(10);
        StatService.setSendLogStrategy(context, SendStrategyEnum.APP_START, 1,
                false);
    }

    /**
     * 事件统计
     */
    public void recordEvent(Context context, String eventId, String eventName){
        StatService.onEvent(context, eventId, eventName);
    }

    public void onPageResume(Context context){
        StatService.onResume(context);
    }

    public  void onPagePause(Context context){
        StatService.onPause(context);
    }

    public void noOp(){

    }
}
