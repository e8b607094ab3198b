/*
 * Follows the same flow as the action callback but on request type 5, which CommentHandler treats
 * as a delete and FavoriteFlowerHandler has no case for. On success the item gets bindData, then
 * onMessage with message or errMsg, then onComplete, and recordValues last to release the item's
 * lock. On error only bindData with null and recordValues run.
 */
package com.obnoren.protocol.action.callback;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.ResponseCallback;

import java.util.Date;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public abstract class SimpleActionCallback implements ResponseCallback<NdActionData> {

    private FormItem handler;
    private int requestId;

    public SimpleActionCallback(@NonNull FormItem handler, int requestId) {
        this.handler = handler;
        this.requestId = requestId;
    }

    private void notifyResult(NdActionData result) {
        handler.bindData(5, requestId, result);
    }

    private void notifyFinished() {
        handler.recordValues(5, requestId);
    }

    @Override
    public void onError(String url, Object entity, Exception error) {

        notifyResult(null);
        notifyFinished();
    }

    @Override
    public void onSuccess(final String url, Object entity, Date date, final NdActionData dataObject, boolean fromCache) {

        notifyResult(dataObject);

        String info = null;
        if (dataObject.resultState == ProtocolStatus.RESULT_SUCCSSED) {
            info = dataObject.message;
        }else{
            info = dataObject.errMsg;
        }

        // An empty or null text skips onMessage; onComplete still runs.
        if(!TextUtils.isEmpty(info)) {
            onMessage(info);
        }
        onComplete();
        notifyFinished();
    }

    protected abstract void onComplete();

    protected abstract void onMessage(String info);
}
