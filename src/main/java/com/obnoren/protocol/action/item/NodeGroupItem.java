/*
 * Groups child form items under a fixed view type, keeping the very list passed in rather than a
 * copy.
 */
package com.obnoren.protocol.action.item;

import com.obnoren.protocol.form.FormItem;

import java.util.List;

public class NodeGroupItem extends FormItem<Object> {
    private List<FormItem> children;

    public NodeGroupItem(List<FormItem> children) {
        this.children = children;
    }

    public List<FormItem> getChildren() {
        return children;
    }

    @Override
    public int getViewType() {
        return 1001;
    }
}
