/*
 * Drives a state-toggle request and its result for action 3 on a form item. handleAction turns
 * `from` into a FrameUserDoType and looks up the related form with findForm: DETAIL_WEB for FLOWER
 * and EGG, COMMENT for COMMEND, USER_HEADER for CHAT_FOLLOW. It then sends that form's current
 * state through sendStateRequest. bindData writes a returned result back into the same related
 * form, and recordValues clears the `rendered` flag. The flag allows one request at a time: after
 * a send, handleAction does nothing until recordValues runs for action 3.
 */
package com.obnoren.protocol.action.item;

import android.support.annotation.NonNull;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdDataConst;

import java.util.concurrent.atomic.AtomicBoolean;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

public class ActionFormItem extends BaseFormItem<FormEntity.StyleForm7, NdActionData> {
    /**
     * Set true by the first successful send and cleared only in recordValues for action 3; while
     * it is true, handleAction sends nothing.
     */
    private final AtomicBoolean rendered = new AtomicBoolean(false);
    private FormEntity.StyleForm7 form;
    /**
     * Column count used by getColumnCount when positive; zero or negative defers to the base
     * count.
     */
    private int overrideCount;
    /**
     * Returned unchanged as the view type.
     */
    private int kind;

    public ActionFormItem(@NonNull FormEntity.StyleForm7 form,
            int overrideCount, int kind) {
        super(form);
        this.form = form;
        this.overrideCount = overrideCount;
        this.kind = kind;
    }

    public FormEntity.StyleForm7 getForm() {
        return form;
    }

    @Override
    public void handleAction(int action, int from, FormEventListener target) {
        super.handleAction(action, from, target);
        switch (action) {
            // Only action 3 is acted on here; every other action reaches the base class only.
            case 3: {
                // Early exit only; sendStateRequest repeats the test atomically with
                // compareAndSet, so two overlapping calls that both pass here still send once.
                if (!rendered.get()) {
                    // The int source is turned into a string to be parsed as a FrameUserDoType;
                    // types outside these four cases send nothing.
                    switch (NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(from))) {
                        case FLOWER: {
                            FormEntity.StyleForm temp =
                                    findForm(NdDataConst.FormStyle.DETAIL_WEB);
                            // Both a non-null result and a matching style are required before the
                            // cast to StyleForm8.
                            if (temp != null && temp.getFormStyle() ==
                                    NdDataConst.FormStyle.DETAIL_WEB) {
                                FormEntity.StyleForm8 flower = (FormEntity.StyleForm8) temp;
                                // FLOWER and EGG ask for a shake; COMMEND and CHAT_FOLLOW pass
                                // false.
                                sendStateRequest(target, flower.hasFlower, from, true);
                            }
                            break;
                        }
                        case EGG: {
                            FormEntity.StyleForm temp =
                                    findForm(NdDataConst.FormStyle.DETAIL_WEB);
                            if (temp != null && temp.getFormStyle() ==
                                    NdDataConst.FormStyle.DETAIL_WEB) {
                                FormEntity.StyleForm8 egg = (FormEntity.StyleForm8) temp;
                                sendStateRequest(target, egg.hasEgg, from, true);
                            }
                            break;
                        }
                        case COMMEND: {
                            FormEntity.StyleForm temp =
                                    findForm(NdDataConst.FormStyle.COMMENT);
                            if (temp != null && temp.getFormStyle() ==
                                    NdDataConst.FormStyle.COMMENT) {
                                FormEntity.StyleForm9 commend =
                                        (FormEntity.StyleForm9) temp;
                                sendStateRequest(target, commend.hasUpVote, from, false);
                            }
                            break;
                        }
                        case CHAT_FOLLOW: {
                            FormEntity.StyleForm temp =
                                    findForm(NdDataConst.FormStyle.USER_HEADER);
                            if (temp != null && temp.getFormStyle() ==
                                    NdDataConst.FormStyle.USER_HEADER) {
                                FormEntity.StyleForm21 follow =
                                        (FormEntity.StyleForm21) temp;
                                // A missing followType is sent as not followed, giving stateType
                                // 0.
                                sendStateRequest(target, follow.followType != null
                                        && follow.followType.hasFollowed(), from, false);
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends at most one request until recordValues clears the flag. Example: hasState true adds
     * the parameter "&stateType=1", false adds "&stateType=0"; elementId carries the original
     * `from` value.
     */
    private void sendStateRequest(FormEventListener target,
            boolean hasState, int elementId,
            boolean shouldShake) {
        // A null target leaves the flag false, so a later call with a real target can still send.
        if (target != null && rendered.compareAndSet(false, true)) {
            String stateType = "&stateType=" + String.valueOf(hasState ? 1 : 0);
            // The address is this item's own form.href, not the href of the form the state was
            // read from.
            target.onItemInserted(this, getGroup(), form.href,
                    stateType, true, elementId, shouldShake, true);
        }
    }

    @Override
    public void bindData(int action, int from, NdActionData bundle) {
        super.bindData(action, from, bundle);
        switch (action) {
            case 3: {
                switch (NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(from))) {
                    case FLOWER: {
                        // Failed or missing results leave the cached form as it was.
                        if (bundle != null && bundle.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                            FormEntity.StyleForm temp = findForm(NdDataConst.FormStyle.DETAIL_WEB);
                            if (temp != null && temp.getFormStyle() ==
                                    NdDataConst.FormStyle.DETAIL_WEB) {
                                FormEntity.StyleForm8 cached =
                                        (FormEntity.StyleForm8) temp;
                                cached.hasFlower = bundle.isActionNewStatus;
                                // The count only moves when the result carries a positive number.
                                // Example: flowerNum 12 with actionNewCount 0 keeps 12, while
                                // actionNewCount 13 sets 13. The flag is replaced either way.
                                cached.flowerNum = bundle.actionNewCount > 0
                                        ? bundle.actionNewCount : cached.flowerNum;
                            }
                        }
                        break;
                    }
                    case EGG: {
                        if (bundle != null && bundle.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                            FormEntity.StyleForm temp = findForm(NdDataConst.FormStyle.DETAIL_WEB);
                            if (temp != null && temp.getFormStyle() ==
                                    NdDataConst.FormStyle.DETAIL_WEB) {
                                FormEntity.StyleForm8 cached =
                                        (FormEntity.StyleForm8) temp;
                                cached.hasEgg = bundle.isActionNewStatus;
                                cached.eggNum = bundle.actionNewCount > 0
                                        ? bundle.actionNewCount : cached.eggNum;
                            }
                        }
                        break;
                    }
                    case COMMEND: {
                        if (bundle != null && bundle.resultState == ProtocolStatus.RESULT_SUCCSSED) {
                            FormEntity.StyleForm temp = findForm(NdDataConst.FormStyle.COMMENT);
                            if (temp != null && temp.getFormStyle() ==
                                    NdDataConst.FormStyle.COMMENT) {
                                FormEntity.StyleForm9 cached =
                                        (FormEntity.StyleForm9) temp;
                                cached.hasUpVote = bundle.isActionNewStatus;
                                cached.upCount = bundle.actionNewCount > 0
                                        ? bundle.actionNewCount : cached.upCount;
                            }
                            // On success the caption of this item's own form takes the new count
                            // text, even when no COMMENT form was found.
                            form.caption = bundle.actionNewCountString;
                        }
                        break;
                    }
                    case CHAT_FOLLOW: {
                        // Applied whatever resultState says: isActionNewStatus true stores
                        // FOLLOW_EARLY, false stores FOLLOW_ADD.
                        FormEntity.StyleForm temp = findForm(NdDataConst.FormStyle.USER_HEADER);
                        if (temp != null && temp.getFormStyle() ==
                                NdDataConst.FormStyle.USER_HEADER) {
                            FormEntity.StyleForm21 cached =
                                    (FormEntity.StyleForm21) temp;
                            cached.followType =
                                    bundle.isActionNewStatus ? NdDataConst.FollowType.FOLLOW_EARLY
                                            : NdDataConst.FollowType.FOLLOW_ADD;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void recordValues(int action, int from) {
        super.recordValues(action, from);
        switch (action) {
            case 3: {
                // Clearing the flag reopens handleAction, so the next action 3 can send a fresh
                // request.
                rendered.compareAndSet(true, false);

                break;
            }
        }
    }

    @Override
    public int getColumnCount() {
        // Example: overrideCount 2 returns 2; 0 returns the base class value.
        return overrideCount > 0 ? overrideCount : super.getColumnCount();
    }

    @Override
    public int getViewType() {
        return kind;
    }
}
