/*
 * Handles the flower and favorite taps on a StyleForm8 entry under request type 3, with pos as the
 * user-do code. handleAction takes the matching flag and sends the request, bindData copies the
 * server's new state into the form, and recordValues releases the flag. The two flags are
 * independent, so a flower request and a favorite request can be in flight together, but two of
 * the same kind cannot. Bounds given through applyBounds are kept in a field.
 */
package com.obnoren.protocol.action.item;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.BoundsListener;
import com.obnoren.protocol.form.FormEventListener;

import java.util.concurrent.atomic.AtomicBoolean;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * 带有赞或者藏标签的项目
 */
public class FavoriteFlowerHandler extends BaseFormItem<FormEntity.StyleForm8, NdActionData> implements BoundsListener {

    /**
     * One in-flight flag per action. It is set in handleAction and cleared in recordValues,
     * so repeat taps while a request is pending are dropped.
     */
    private final AtomicBoolean favoriteBusy = new AtomicBoolean(false);
    private final AtomicBoolean flowerBusy = new AtomicBoolean(false);
    private FormEntity.StyleForm8 form;

    private Rect bounds;

    @Override
    public void applyBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public FormEntity.StyleForm8 getForm() {
        return form;
    }

    public FavoriteFlowerHandler(@NonNull FormEntity.StyleForm8 form) {
        super(form);
        this.form = form;
    }

    @Override
    public void handleAction(int requestType, int pos, FormEventListener listener) {
        super.handleAction(requestType, pos, listener);

        // Request types other than 3 only reach the base class.
        switch (requestType) {
            case 3:

                // pos carries the user-do type code and is converted through its string form.
                // bindData and recordValues decode it the same way.
                NdDataConst.FrameUserDoType userDoType = NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(pos));
                switch (userDoType) {
                    case FLOWER:

                        // If the listener is null nothing is sent, yet the flag stays set until
                        // recordValues arrives for the same pos.
                        if (flowerBusy.compareAndSet(false, true)) {
                            // Flower requests pass suppleFlag and closeDuration as true; favorites
                            // pass both as false.
                            sendAction(listener, form.flowerAction, form.hasFlower, true, pos, true);
                        }
                        break;
                    case FAVORITE:

                        if (favoriteBusy.compareAndSet(false, true)) {
                            sendAction(listener, form.collectAction, form.hasCollect, false, pos, false);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The current state goes into extra as stateType, so hasCollect true gives "&stateType=1".
     */
    private void sendAction(FormEventListener listener, String actionUrl, boolean state, boolean suppleFlag, int pos, boolean closeDuration) {

        if (listener != null) {

            final StringBuilder extra = new StringBuilder();
            extra.append("&stateType=").append(String.valueOf(state ? 1 : 0));

            listener.onItemInserted(this, getGroup(), actionUrl, extra.toString(), suppleFlag, pos, closeDuration, true);
        }
    }

    @Override
    public void bindData(int requestType, int pos, NdActionData result) {
        super.bindData(requestType, pos, result);
        switch (requestType) {
            case 3:
                // Decodes pos the same way as handleAction, so each result reaches the matching
                // form field.
                NdDataConst.FrameUserDoType userDoType = NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(pos));
                switch (userDoType) {
                    case FLOWER:
                        // A null result or any state but success leaves the form untouched.
                        if (result != null && result.resultState == ProtocolStatus.RESULT_SUCCSSED) {

                            form.hasFlower = result.isActionNewStatus;
                            // flowerNum changes only when the server reports a positive count; a
                            // count of 0 leaves 12 flowers at 12.
                            form.flowerNum = result.actionNewCount > 0 ? result.actionNewCount : form.flowerNum;
                        }
                        break;
                    case FAVORITE:
                        if (result != null && result.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                            // Favorites keep no count, only the new on or off state.
                            form.hasCollect = result.isActionNewStatus;
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void recordValues(int requestType, int pos) {
        super.recordValues(requestType, pos);
        switch (requestType) {
            case 3:
                NdDataConst.FrameUserDoType userDoType = NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(pos));
                switch (userDoType) {
                    case FLOWER:
                        // compareAndSet(true, false) does nothing if the flag is already clear, so
                        // a stray recordValues leaves it clear.
                        flowerBusy.compareAndSet(true, false);
                        break;
                    case FAVORITE:
                        favoriteBusy.compareAndSet(true, false);
                        break;
                }
                break;
        }
    }

    @Override
    public int getViewType() {
        return 3;
    }
}
