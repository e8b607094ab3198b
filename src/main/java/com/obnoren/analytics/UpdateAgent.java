/*
 * Wraps the kirin StatUpdateAgent update check behind a lazily created singleton. Callers can
 * switch on test mode, start an update check with their own listener, or post a confirm-update
 * choice.
 */
package com.obnoren.analytics;

import android.content.Context;
import android.util.Log;

import com.baidu.kirin.CheckUpdateListener;
import com.baidu.kirin.KirinConfig;
import com.baidu.kirin.PostChoiceListener;
import com.baidu.kirin.StatUpdateAgent;

import org.json.JSONObject;

public class UpdateAgent {

    private UpdateAgent(){

    }

    public void enableTestMode() {
        StatUpdateAgent.setTestMode();
    }

    public void checkUpdate(Context context, boolean withDialog, CheckUpdateListener listener){
        StatUpdateAgent.checkUpdate(context, withDialog, listener);
    }

    public void promptUpdateChoice(Context context){
        // Always posts CONFIRM_UPDATE. The response listener only logs and ignores the JSON it
        // receives.
        StatUpdateAgent.postUserChoice(context, KirinConfig.CONFIRM_UPDATE,
                new PostChoiceListener() {
                    @Override
                    public void postUpdateChoiceResponse(
                            JSONObject response) {
                        Log.e("TAG", "TEST!");
                    }
                });
    }


    public static UpdateAgent getInstance(){
        return UpdateAgent.UpdateAgentHolder.INSTANCE ;
    }

    /**
     * INSTANCE is created when the holder class loads, on the first getInstance call.
     */
    private static class UpdateAgentHolder {
        private static UpdateAgent INSTANCE = new UpdateAgent();
    }
}
