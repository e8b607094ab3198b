/*
 * Holds one page of comment replies with its title, page index, page size and total count, shown
 * with view type 4. The paging values are fixed at construction, and replies are appended with
 * addReply.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.binary.FormEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论或者回复表格集合
 */
public class CommentListHolder extends FormItemBase<FormEntity.StyleForm13, Object> {

    private String title;
    private int pageIndex;
    private int pageSize;
    private int total = 0;

    private final List<FormEntity.StyleForm13> replies = new ArrayList<>();

    public CommentListHolder(String title, int pageIndex, int pageSize, int total) {
        this.title = title;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.total = total;
    }

    public void addReply(FormEntity.StyleForm13 reply) {
        this.replies.add(reply);
    }

    public String getTitle() {
        return title;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }

    public List<FormEntity.StyleForm13> getReplies() {
        // Returns the live list, so a caller's changes show up in this holder.
        return replies;
    }

    @Override
    public int getViewType() {
        return 4;
    }
}
