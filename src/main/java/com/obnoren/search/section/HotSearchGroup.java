/*
 * Keeps one ChildNodeList as a tab header over its sections: each section that is added also adds
 * a child to that node, and the node's view type is the group's. The header row exists only when
 * the node has text, and then takes position 0, with the selected section's rows after it. The
 * pause state passed to onFoldChanged is mirrored into the node's enabled flag.
 */
package com.obnoren.search.section;

import com.obnoren.protocol.action.item.ChildNodeList;
import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ItemListener;
import com.obnoren.protocol.form.ViewContext;

import java.util.List;

public class HotSearchGroup extends FormGroup {

    /**
     * Created with this group as owner and view type 10087, which SearchAdapter maps to the
     * hot-search title holder.
     */
    private ChildNodeList titleItem = new ChildNodeList(this, false, 10087);

    public HotSearchGroup(int startup, boolean folded) {
        super(startup, folded);
    }

    @Override
    public int getViewType() {
        return titleItem.getViewType();
    }

    @Override
    public boolean isFolded() {
        return titleItem.hasText();
    }

    @Override
    public void onFoldChanged(boolean paused) {
        super.onFoldChanged(paused);
        titleItem.setEnabled(paused);
    }

    @Override
    public boolean addSection(ViewContext context, int columnCount, List<FormItem> items, ItemListener listener, ActionState... actions) {
        // The node gets a child only when the base class accepted the section, so every node child
        // has a matching section.
        boolean added = super.addSection(context, columnCount, items, listener, actions);
        if (added) {
            titleItem.addChild(context, actions);
        }
        return added;
    }

    @Override
    public FormItem getItem(int position) {
        FormItem item = null;
        try {
            int index = position;
            if (!isCacheable() && isFolded()) {
                if (position == 0) {
                    item = titleItem;
                } else {
                    item = null;
                }
                if (item != null) {// header不为空
                    return item;
                }
                --index;// header为空
            }
            int selected = getSelected();
            if (selected != -1) {
                ActionGroup section = getSection(selected);
                item = section.getItem(index);
                if (item != null) {
                    item.setIndex(selected);
                    item.setRange(index, section.getItemCount());
                } else {
                    index -= section.getSize();
                }
            } else {
                item = null;
            }
            return item;
        } finally {
            if (item != null) {
                item.attach(this, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (!isCacheable() && isFolded()) {
            count += 1;
        }
        int selected = getSelected();
        if (selected != -1) {
            // Unlike CollapsibleGroup, the whole section is counted and no control row is added;
            // for example, a header plus 6 hot keys gives 7.
            count += getSection(selected).getSize();
        }
        return count;
    }
}
