/*
 * Base for tab-style holders; it turns a StyleForm7's href into a click listener on the item.
 * bindClickEvent always binds a plain listener that hands the href to scheduleClick.
 * bindUserDoEvent parses the href into a FrameUserDoType and picks one of the inner listeners.
 * Depending on the type, that listener schedules a user action with parameters, registers a
 * comment event receiver before scheduling, or reports a type change through invokeChanged.
 * Subclasses call one of the two from bindItemUI and pass a companion form when extra data is
 * needed.
 */
package com.obnoren.shop.adapter.impl;

import android.view.View;

import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.HashMap;
import java.util.Map;

public abstract class TabBaseHolder extends ShopHolder {

    public TabBaseHolder(View view) {
        super(view);
    }

    /** 点击事件 */
    protected final void bindClickEvent(final FormEntity.StyleForm7 form) {
        bindItemClickListener(new PlainClickListener(form.href));// 默认click事件
    }

    /** 添加特殊点击事件 */
    protected final void bindUserDoEvent(final FormEntity.StyleForm7 form, FormEntity.StyleForm subForm) {

        // The parsed type drives the switch below; subForm is only passed on or read for the
        // comment, reward, commend and share types.
        NdDataConst.FrameUserDoType type = ActionUrls.parseUserDoType(form.href);
        switch (type) {
            case FLOWER:// 鲜花
            case EGG:// 臭蛋
                // Flower and egg clicks carry only the type's numeric value, which is handed to
                // invokeChanged on tap.
                bindItemClickListener(new InvokeClickListener(type.value));
                break;
            // REWARD => PYH_REWARD, REWARD_COMMENT
            // COMMENT => PYH_COMMENT, REVERT_COMMENT
            // 评论事件 & 打赏事件
            case PYH_COMMENT:
            case REVERT_COMMENT:
            case PYH_REWARD:
            case REWARD_COMMENT: {
                // The comment listener keeps subForm and reads it at click time, not at bind time.
                bindItemClickListener(new CommentClickListener(form.href, subForm));
                break;
            }
            case BATCH:
            case CHAPTER: {
                // Batch and chapter actions reach scheduleUserDo with a null parameter map.
                bindItemClickListener(new UserDoClickListener(form.href, null));
                break;
            }
            case PYH_COMMEND:
                break;
            case COMMEND: {
                bindItemClickListener(new CommendClickListener(type.value, subForm));
                break;
            }
            case SHARE: {
                Map params = new HashMap<>();
                // Share parameters are filled only from a detail-web companion form; otherwise the
                // empty map is still passed, so shares always hand scheduleUserDo a non-null map.
                if (subForm != null && subForm.getFormStyle() == NdDataConst.FormStyle.DETAIL_WEB) {
                    FormEntity.StyleForm8 form8 = (FormEntity.StyleForm8) subForm;
                    params.put("data_title", form8.title);
                    params.put("data_img", form8.img);
                    params.put("data_bookid", form8.resId);
                    params.put("data_restype", form8.oldPandaResType);
                }
                bindItemClickListener(new UserDoClickListener(form.href, params));
                break;
            }
            default:
                // Any other type falls back to the same plain click that bindClickEvent binds.
                bindItemClickListener(new PlainClickListener(form.href));
                break;
        }
    }

    /** 默认点击事件 */
    private class PlainClickListener implements View.OnClickListener {

        private String href;

        public PlainClickListener(String href) {
            this.href = href;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(href, null);
        }
    }

    /** 特殊点击事件处理 */
    private class UserDoClickListener implements View.OnClickListener {

        private String href;
        private Map<String, String> params;

        public UserDoClickListener(String href, Map<String, String> params) {
            this.href = href;
            this.params = params;
        }

        @Override
        public void onClick(View v) {
            scheduleUserDo(href, params);
        }
    }

    /** 评论事件处理 */
    private class CommentClickListener implements View.OnClickListener {

        private String href;
        private FormEntity.StyleForm form;

        public CommentClickListener(String href, FormEntity.StyleForm form) {
            this.href = href;
            this.form = form;
        }

        @Override
        public void onClick(View v) {
            // A fresh map is built for each click; without a COMMENT-style form it stays empty and
            // is passed on as is.
            Map<String, String> params = new HashMap<>();
            if (form != null && form.getFormStyle() == NdDataConst.FormStyle.COMMENT) {
                FormEntity.StyleForm9 form9 = (FormEntity.StyleForm9) form;
                String commentId = form9.commentId;
                params.put("event_action_comment", form9.getEventAction(commentId));
                // The receiver is registered before scheduleUserDo runs, using the key and action
                // derived from the comment id; the same action string is also sent as the
                // event_action_comment parameter.
                registerEventReceiver(form9.getEventKey(commentId), form9.getEventAction(commentId));
            }
            scheduleUserDo(href, params);
        }
    }

    /** 点赞事件处理 */
    private class CommendClickListener implements View.OnClickListener {

        private int type;

        public CommendClickListener(int type, FormEntity.StyleForm form) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            invokeChanged(type);
        }
    }

    /** 类型改变事件 */
    private class InvokeClickListener implements View.OnClickListener {

        private int type;

        public InvokeClickListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            invokeChanged(type);
        }
    }
}
