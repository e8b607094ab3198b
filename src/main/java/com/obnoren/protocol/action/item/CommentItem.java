/*
 * A list entry built by FormRequestCallback that carries a caption from a ViewContext and the URL
 * of an ActionState, shown with view type 5.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ViewContext;

public class CommentItem extends FormItem<Object> {

    private ViewContext source;
    private ActionState action;

    private NdDataConst.FrameCommentType commentType;

    private int index;

    public CommentItem(ViewContext source, ActionState action) {
        this.source = source;
        this.action = action;
    }

    public String getSourceName() {
        // A null source or action yields an empty string rather than null.
        return source != null ? source.getCaption() : "";
    }

    public String getActionUrl() {
        return action != null ? action.getUrl() : "";
    }

    public NdDataConst.FrameCommentType getCommentType() {
        // Null until setIndexWithFlag runs, unlike CommentHandler, which falls back to NONE.
        return commentType;
    }

    @Override
    public void setIndexWithFlag(int index, int flag) {
        super.setIndexWithFlag(index, flag);
        this.index = index;

        commentType = NdDataConst.FrameCommentType.toFrameCommentType(flag);
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
