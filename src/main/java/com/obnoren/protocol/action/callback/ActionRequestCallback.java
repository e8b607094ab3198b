/*
 * Delivers the result of one user action to the FormItem that sent it, on request type 3 with
 * requestId as the pos, which the item handlers decode into a user-do type. On success the item
 * gets bindData first, then the subclass hooks run, and recordValues comes last so the item's busy
 * flag is cleared only after them. On error the item gets a null result and recordValues only; no
 * subclass hook runs.
 */
package com.obnoren.protocol.action.callback;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.image.ResponseCallback;

import java.util.Date;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public abstract class ActionRequestCallback implements ResponseCallback<NdActionData> {

    private FormItem handler;
    private int requestId;
    private boolean closeOnSuccess;

    public ActionRequestCallback(@NonNull FormItem handler, int requestId, boolean closeOnSuccess) {
        this.handler = handler;
        this.requestId = requestId;
        this.closeOnSuccess = closeOnSuccess;
    }

    private void notifyResult(NdActionData result) {
        handler.bindData(3, requestId, result);
    }

    private void notifyFinished() {
        handler.recordValues(3, requestId);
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
        // Success uses the server's message and, when closeOnSuccess was set, calls
        // onActionSuccess before onMessage; any other state uses errMsg instead.
        if (dataObject.resultState == ProtocolStatus.RESULT_SUCCSSED) {
            info = dataObject.message;

            if (closeOnSuccess) {
                onActionSuccess();
            }
        }else{
            info = dataObject.errMsg;
        }

        if(!TextUtils.isEmpty(info)) {
            onMessage(info);
        }

        onComplete();
        notifyFinished();
    }

    protected abstract void onActionSuccess();

    protected abstract void onMessage(String info);

    protected abstract void onComplete();
}
