/*
 * Runs a numbered task chosen by the task_id parameter, each behind a login check. Task 8 shows a
 * waiting indicator, requests a sign through SignService, and hides the indicator on success or
 * failure. Task 2 opens EditNameActivity. Both entry points return 0 at once, before any login or
 * sign callback runs.
 */
package com.cloud.reader.zone.ndaction;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.home.SignService;
import com.cloud.reader.zone.account.EditNameActivity;
import com.cloud.reader.zone.account.LoginGate;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdDataConst;

/**
 * 启动一个指定任务
 */
public class GoTaskNdAction extends BaseNdAction implements NdDataConst.TaskItemConst {

    @Override
    protected int runWithView(WebView webView, ActionRequest request) {
        return runWithoutView(request, false);
    }

    @Override
    protected int runWithoutView(ActionRequest request, boolean fromWeb) {
        super.runWithoutView(request, fromWeb);
        runTask(request);
        return 0;
    }


    /**
     * Only BaseActivity hosts can show the indicator; for any other activity this and hideWaiting
     * do nothing.
     */
    private void showWaiting(boolean hasShade, int msg) {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.showWaiting(hasShade, msg);
        }
    }

    private void hideWaiting() {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.hideWaiting();
        }
    }

    /**
     * task_id must be numeric: a null or non-numeric value is ignored. Ids other than 8
     * and 2 do nothing.
     */
    private void runTask(ActionRequest request) {
        String strTaskId = request.getExtendParameter("task_id");
        // Captured now, so the task-2 callback starts EditNameActivity from the activity current
        // at request time, while the task-8 callback calls getActivity again when it fires.
        final Activity activity = getActivity();

        int taskId;
        // Integer.parseInt accepts a leading sign, so "+8" runs task 8, while " 8" with a space is
        // rejected.
        try {
            taskId = Integer.parseInt(strTaskId);
        } catch (NumberFormatException e) {
            return;
        }
        switch (taskId) {
            case 8:
                LoginGate.getInstance().requireLogin(getActivity(),
                        new LoginGate.LoginCallback() {
                            @Override
                            public void onSessionReady() {
                                // The indicator appears only after login succeeds, so it spans
                                // just the sign request and not the login step.
                                showWaiting(true, 0);
                                SignService.getInstance().requestSign(getActivity(), new SignService.SignCallback() {
                                    @Override
                                    public void onSuccess(NdActionData data) {

                                        // Both callbacks only hide the indicator, so the same
                                        // cleanup runs whatever the sign result.
                                        hideWaiting();
                                    }

                                    @Override
                                    public void onFailure(NdActionData data) {

                                        hideWaiting();
                                    }
                                });
                            }
                        });
                break;
            case 2:
                LoginGate.getInstance().requireLogin(activity,
                        new LoginGate.LoginCallback() {
                            @Override
                            public void onSessionReady() {
                                Intent intent = new Intent(activity, EditNameActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                break;

        }
    }
}
