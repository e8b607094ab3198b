/*
 * Handles taps on a comment entry and applies server results to its StyleForm9 data. handleAction
 * sends a request through the listener, bindData updates the form from the result, and
 * recordValues clears the busy flag. Request type 3 covers upvote and follow; type 5 covers
 * deleting the comment or one of its children. pos carries the meaning: for type 3 it is a user-do
 * code, for type 5 it tells self from child and holds the child index. Each request takes its flag
 * with compareAndSet, so a second tap is ignored until recordValues arrives for the same type and
 * pos.
 */
package com.obnoren.protocol.action.item;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.FormEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import com.obnoren.protocol.binary.netreader.ProtocolStatus;

/**
 * 评论项处理对象，实现类型为StyleForm9
 */
public class CommentHandler extends BaseFormItem<FormEntity.StyleForm9, NdActionData> {

    /**
     * FLOWER and COMMEND share this flag, so an upvote in flight blocks both.
     */
    private final AtomicBoolean approveBusy = new AtomicBoolean(false);
    private final AtomicBoolean followBusy = new AtomicBoolean(false);
    /**
     * One delete lock per pos, created on first use by handleAction or recordValues; entries stay
     * in the map.
     */
    private final HashMap<String, AtomicBoolean> deleteBusyByKey = new HashMap<>();

    private FormEntity.StyleForm9 form;
    private NdDataConst.FrameCommentType commentType;

    public CommentHandler(@NonNull FormEntity.StyleForm9 form) {

        super(form);

        this.form = form;
    }
    public FormEntity.StyleForm9 getForm() {
        return form;
    }

    /**
     * Returns NONE until setIndexWithFlag has set a type.
     */
    public NdDataConst.FrameCommentType getCommentType() {
        return commentType != null ? commentType : NdDataConst.FrameCommentType.NONE;
    }

    public boolean isShowAsReply() {
        return form.showAsReply;
    }

    /**
     * True when the form has no book link or is marked as a detail comment; getViewType and the
     * follow request both depend on it.
     */
    public boolean isCommentDetailView() {
        return TextUtils.isEmpty(form.bookHref) || form.isCommentDetail;
    }

    /**
     * 根据索引位置和评论类型初始化内部评论类型成员
     */
    @Override
    public void setIndexWithFlag(int index, int type) {
        super.setIndexWithFlag(index, type);
        // The flag passed in, such as FormRequestCallback's sourceType, decides the comment type.
        this.commentType = NdDataConst.FrameCommentType.toFrameCommentType(type);
    }

    @Override
    public void handleAction(int requestType, int pos, FormEventListener listener) {
        super.handleAction(requestType, pos, listener);
        switch (requestType) {
            case 3:

                // pos is turned into a string to look up the user-do type; codes other than
                // FLOWER, COMMEND and CHAT_FOLLOW match no case and take no flag.
                NdDataConst.FrameUserDoType userDoType = NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(pos));
                switch (userDoType) {
                    case FLOWER: //赞和顶相同处理
                    case COMMEND:
                        // The flag is taken before the form check. If form is null or the listener
                        // is null, it stays set until recordValues.
                        if (approveBusy.compareAndSet(false, true) && form != null) {
                            sendToggleAction(listener, form.approveAction, form.hasUpVote, pos, false);
                        }
                        break;

                    case CHAT_FOLLOW:

                        // Only the first follow menu whose href parses to CHAT_FOLLOW is sent. If
                        // none matches, the flag stays set until recordValues.
                        if (followBusy.compareAndSet(false, true) && form != null && form.followMenus != null && !form.followMenus.isEmpty()) {
                                for (FormEntity.StyleForm9.FollowMenu followMenu : form.followMenus) {

                                    if (ActionUrls.parseUserDoType(followMenu.href) == NdDataConst.FrameUserDoType.CHAT_FOLLOW) {
                                        // The current follow state is sent as stateType; a null
                                        // followType counts as not followed.
                                        sendFollowAction(listener, followMenu.href, form.followType != null && form.followType.hasFollowed(), pos, false);
                                        break;
                                    }
                                }
                        }
                        break;
                }
                break;
            case 5:

                // pos 7 gives "lock_7". recordValues builds the key the same way, so both
                // reach the same lock.
                String key = lockKey(pos);
                AtomicBoolean lock = deleteBusyByKey.get(key);
                if (lock == null) {
                    lock = new AtomicBoolean(false);
                    deleteBusyByKey.put(key, lock);
                }

                if (lock.compareAndSet(false, true)) {
                    // pos tells self from child through InvokeDeleted; both branches share the
                    // same per-pos lock.
                    if (NdDataConst.InvokeDeleted.isSelf(pos)) { // 删除自身
                        if (form != null) {
                            sendDeleteAction(listener, form.deletedAction, pos);
                        }
                    } else { // 删除子项

                        // The child index comes from pos. An index past the list end sends
                        // nothing, but the lock stays held until recordValues.
                        int index = NdDataConst.InvokeDeleted.getSubPos(pos);
                        // 子项的删除URL放在了form.mulityChildren的相应项中
                        if (form != null) {
                            List<FormEntity.StyleForm9.ChildMini> children = form.mulityChildren;
                            if (children != null && !children.isEmpty() && children.size() > index) {
                                sendDeleteAction(listener, children.get(index).deletedAction, pos);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Locale.getDefault() formats pos in the device locale, and recordValues uses the same call,
     * so the keys match.
     */
    private String lockKey(int flag) {
        return String.format(Locale.getDefault(), "lock_%d", flag);
    }

    /**
     * 处理顶或者踩
     */
    private void sendToggleAction(FormEventListener listener, String actionUrl, boolean state, int pos, boolean refillFlag) {
        if (listener != null) {

            final StringBuilder extra = new StringBuilder();
            // The state from before the tap is sent, so hasUpVote true gives "&stateType=1".
            extra.append("&stateType=").append(String.valueOf(state ? 1 : 0));

            listener.onItemInserted(this, getGroup(), actionUrl, extra.toString(), true, pos, refillFlag, true);
        }
    }

    /**
     * 处理关注
     */
    private void sendFollowAction(FormEventListener listener, String actionUrl, boolean state, int pos, boolean refillFlag) {

        if (listener != null) {

            final StringBuilder extra = new StringBuilder();
            extra.append("&stateType=").append(String.valueOf(state ? 1 : 0));
            // attentiontype is 0 in the detail view and 1 otherwise; a followed user with id 42 in
            // a detail view gives "&stateType=1&attentiontype=0&attentionuid=42".
            extra.append("&attentiontype=").append(String.valueOf(isCommentDetailView() ? 0 : 1));
            extra.append("&attentionuid=").append(form != null ? String.valueOf(form.attentionuid) : "");

            listener.onItemInserted(this, getGroup(), actionUrl, extra.toString(), true, pos, refillFlag, true);
        }
    }

    /**
     * 处理删除
     */
    private void sendDeleteAction(FormEventListener listener, String actionUrl, int pos) {
        if (listener != null) {
            // Deletes pass no extra parameters, unlike the toggle and follow requests.
            listener.onItemAdded(this, getGroup(), actionUrl, null, pos, true);
        }
    }

    @Override
    public void bindData(int requestType, int pos, NdActionData result) {
        super.bindData(requestType, pos, result);
        switch (requestType) {
            case 3:

                NdDataConst.FrameUserDoType userDoType = NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(pos));
                switch (userDoType) {
                    case FLOWER: //赞和顶相同处理
                    case COMMEND:

                        if (result != null && result.resultState == ProtocolStatus.RESULT_SUCCSSED && form != null) {

                            // The new state comes from the server, not from flipping the local
                            // flag. upCount is kept when actionNewCount is 0 or less, so a count
                            // of 0 leaves 15 at 15.
                            form.hasUpVote = result.isActionNewStatus;
                            form.upCount = result.actionNewCount > 0 ? result.actionNewCount : form.upCount;
                        }
                        break;

                    case CHAT_FOLLOW:
                        if (result != null && result.resultState == ProtocolStatus.RESULT_SUCCSSED) {

                            if (form != null) {
                                // isActionNewStatus true means now followed and maps to
                                // FOLLOW_EARLY; false maps to FOLLOW_ADD.
                                form.followType = result.isActionNewStatus ? NdDataConst.FollowType.FOLLOW_EARLY : NdDataConst.FollowType.FOLLOW_ADD;
                            }

                            // Only an unfollow on a form with removeIfCancelFollow calls reset.
                            if (!result.isActionNewStatus && form != null && form.removeIfCancelFollow) { // 取消关注时移除该项

                                reset();
                            }
                        }
                        break;
                }
                break;
            case 5:

                if (NdDataConst.InvokeDeleted.isSelf(pos)) { // 删除自身

                    // A delete counts as done only when the state is success and isActionNewStatus
                    // is false.
                    if (result != null && result.resultState == ProtocolStatus.RESULT_SUCCSSED && !result.isActionNewStatus) {
                        reset();
                    }
                } else { // 删除子项

                    if (result != null && result.resultState == ProtocolStatus.RESULT_SUCCSSED && !result.isActionNewStatus) {

                        // In reply view a child delete resets the whole item; otherwise the child
                        // at the index decoded from pos is removed, but only if that index is in
                        // range.
                        if (isShowAsReply()) {
                            reset(); //移除自身
                        } else {

                            int subPos = NdDataConst.InvokeDeleted.getSubPos(pos);
                            if (form != null) {
                                List<FormEntity.StyleForm9.ChildMini> children = form.mulityChildren;
                                if (children != null && !children.isEmpty() && children.size() > subPos) {
                                    children.remove(subPos);
                                }
                            }
                        }
                    }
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
                    case FLOWER: //赞和顶相同处理
                    case COMMEND:
                        // compareAndSet(true, false) leaves an already clear flag unchanged, so an
                        // extra recordValues does nothing.
                        approveBusy.compareAndSet(true, false);
                        break;
                    case CHAT_FOLLOW:
                        followBusy.compareAndSet(true, false);
                        break;
                }
                break;
            case 5:
                // Builds the same key as handleAction; if no lock exists yet, one is created in
                // the clear state.
                final String key = lockKey(pos);
                AtomicBoolean lock = deleteBusyByKey.get(key);
                if (lock == null) {
                    lock = new AtomicBoolean(false);
                    deleteBusyByKey.put(key, lock);
                }
                lock.compareAndSet(true, false);
                break;
        }
    }

    @Override
    public int getViewType() {
        // Returns 27 for a reply, 25 for a detail view and 26 otherwise; FormRequestCallback looks
        // for 25 and 26 on the first item of a section.
        if (isShowAsReply()) {
            return 27;
        } else {
            return isCommentDetailView() ? 25 : 26;
        }
    }
}
