/*
 * Shows a comment section header with the source name and an icon chosen by comment type. Tapping
 * the icon calls scheduleUserDo with the item's action URL. When the item holds a detail-web form,
 * that form's resource type and event action are first added as parameters, and an event receiver
 * is registered for it.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoren.html.HtmlUtils;
import com.obnoren.protocol.action.item.CommentItem;
import com.obnoren.protocol.binary.FormEntity.StyleForm;
import com.obnoren.protocol.binary.FormEntity.StyleForm8;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.shop.R;
import com.obnoren.shop.adapter.ShopHolder;

import java.util.HashMap;
import java.util.Map;

public class CommentHeadHolder extends ShopHolder {

    private TextView mText;
    private ImageView mImage;

    public CommentHeadHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_comment_head, null));

        mText = (TextView) itemView.findViewById(R.id.text);
        mImage = (ImageView) itemView.findViewById(R.id.image);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        CommentItem commentItem = (CommentItem) item;
        String sourceName = commentItem.getSourceName();
        NdDataConst.FrameCommentType type = commentItem.getCommentType();

        mText.setText(HtmlUtils.fromHtml(sourceName, getTag()));

        // The listener is set on every bind, even when the icon ends up hidden.
        mImage.setOnClickListener(new CommentHeadClickListener(commentItem));
        // Common, reward and ticket comments each get their own icon. Note comments and any other
        // type hide it with INVISIBLE, which keeps its layout space.
        switch (type) {
            case COMMON_COMMENT:
                mImage.setImageResource(R.drawable.shop_ic_comment_head_comment);
                mImage.setVisibility(View.VISIBLE);
                break;
            case REWARD_COMMENT:
                mImage.setImageResource(R.drawable.shop_ic_comment_head_reward);
                mImage.setVisibility(View.VISIBLE);
                break;
            case TICKET_COMMENT:
                mImage.setImageResource(R.drawable.shop_ic_comment_head_ticket);
                mImage.setVisibility(View.VISIBLE);
                break;
            case NOTE_COMMENT:
            default:
                mImage.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private class CommentHeadClickListener implements View.OnClickListener {

        private CommentItem item;

        public CommentHeadClickListener(@NonNull CommentItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The map stays empty when no detail-web form is found, and scheduleUserDo is still
            // called.
            Map<String, String> paramMap = new HashMap<>();
            StyleForm deatailWebForm =  item.findForm(NdDataConst.FormStyle.DETAIL_WEB);
            // The style check guards the cast to StyleForm8 below.
            if (null != deatailWebForm
                    && deatailWebForm.getFormStyle() == NdDataConst.FormStyle.DETAIL_WEB) {
                StyleForm8 detailWeb = (StyleForm8) deatailWebForm;
                paramMap.put("data_restype", detailWeb.oldPandaResType);
                paramMap.put("event_action_comment", detailWeb.getEventAction());
                // The receiver is registered before scheduleUserDo runs, with the same event
                // action that is put in the map.
                registerEventReceiver(detailWeb.getEventKey(), detailWeb.getEventAction());
            }

            scheduleUserDo(item.getActionUrl(), paramMap);
        }
    }
}
