/*
 * Renders one reply row of a comment list from a CommentHandler item. Binding shows the first
 * child reply as linked text with its own click and long-click handlers. It adds extra bottom
 * space only after the last reply in a section. It enables item long-press deletion when the form
 * carries a delete action.
 */
package com.obnoren.shop.adapter.impl;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnoren.protocol.binary.FormEntity.StyleForm9;
import com.obnoren.protocol.binary.FormEntity.StyleForm9.ChildMini;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.action.item.CommentHandler;
import com.obnoren.shop.R;

public class CommentReplyHolder extends CommentHolder {

    private TextView mText;

    public CommentReplyHolder(Context context) {
        super(View.inflate(context, R.layout.item_shop_comment_reply, null));

        mText = (TextView) itemView.findViewById(R.id.text);
    }

    @Override
    protected void bindItemUI(FormItem item) {
        CommentHandler itemHandler = (CommentHandler) item;
        StyleForm9 styleForm = itemHandler.getForm();
        // 回复
        if (styleForm.mulityChildren != null && !styleForm.mulityChildren.isEmpty()) {
            ChildMini mini = styleForm.mulityChildren.get(0);
            mText.setText(buildReplyText(mini));
            // LinkMovementMethod is needed for link spans inside the reply text to receive taps.
            mText.setMovementMethod(LinkMovementMethod.getInstance());
            mText.setOnClickListener(buildReplyClickListener(styleForm, mini));
            mText.setOnLongClickListener(buildReplyLongClickListener(styleForm, 0, mini));
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mText.getLayoutParams();
        // The margin is set on every bind, including zero, because a recycled holder would
        // otherwise keep the extra margin of an earlier last-in-section row.
        params.bottomMargin = itemHandler.isLastInSection() ? getContext().getResources().getDimensionPixelOffset(R.dimen.item_shop_comment_reply_list_space_tb_ext) : 0;
        mText.setLayoutParams(params);
        // 长按
        bindItemLongClickListener(!TextUtils.isEmpty(styleForm.deletedAction) ? new DeleteLongClickListener(styleForm) : null);
    }
}
