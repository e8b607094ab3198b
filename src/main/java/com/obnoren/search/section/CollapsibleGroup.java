/*
 * Lists only the selected section of a form group, trimmed to two rows while collapsed, followed
 * by one control row. That row is a show-all item while rows are hidden, or a clear item once the
 * section is expanded or has two rows or fewer. Both getItemCount and getItem call resolveCount,
 * which keeps one ShowAllItem per section index, so they agree on where the control row sits. The
 * trim and the control row apply only when the group is not cacheable and was built collapsible.
 */
package com.obnoren.search.section;

import android.util.SparseArray;

import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;

public class CollapsibleGroup extends FormGroup {

    /**
     * Keyed by section index, so each section keeps its own control item and its flags across
     * rebinding.
     */
    private final SparseArray<ClearItem> clearItems = new SparseArray<>();
    private final SparseArray<ShowAllItem> showAllItems = new SparseArray<>();

    private boolean collapsible;

    public CollapsibleGroup(int startup, boolean folded, boolean collapsible) {
        super(startup, folded);
        this.collapsible = collapsible;
    }

    @Override
    public int getViewType() {
        return -10000;
    }

    /**
     * Example: a section of 5 rows whose ShowAllItem is not expanded gives 2, and once expanded
     * gives 5; a section of 1 row stays 1.
     */
    private int resolveCount(ActionGroup section, int position) {
        int count = section.getSize();
        if (!isCacheable() && collapsible) {
            ShowAllItem item = showAllItems.get(position);
            if (item == null) {
                item = new ShowAllItem();
                showAllItems.put(position, item);
            }
            if (!item.isExpanded() && count >= 2) {
                count = 2;
            }
        }
        return count;
    }

    @Override
    public FormItem getItem(int position) {
        FormItem item = null;
        try {
            int index = position;
            // A folded group counts one header slot at position 0 (see getItemCount), so section
            // positions shift down by one.
            if (!isCacheable() && isFolded()) {
                --index;// 没有header
            }
            int selected = getSelected();
            if (selected != -1) {
                ActionGroup section = getSection(selected);
                int count = resolveCount(section, selected);
                if (index < count) {
                    item = section.getItem(index);
                }
                if (item != null) {
                    item.setIndex(selected);
                    item.setRange(index, section.getItemCount());
                } else {
                    // Example: with 5 rows collapsed, count is 2, so index 2 becomes 0 here and
                    // the show-all item is returned.
                    index -= count;
                    // 列表末尾：未展开且超过2项时显示“展开”，否则显示“清空”
                    if (!isCacheable() && collapsible) {
                        if (index == 0) {
                            ShowAllItem showAllItem = showAllItems.get(selected);
                            if (showAllItem == null) {
                                showAllItem = new ShowAllItem();
                                showAllItems.put(selected, showAllItem);
                            }
                            if (showAllItem.isExpanded() || section.getSize() <= 2) {
                                item = clearItems.get(selected);
                                if (item == null) {
                                    item = new ClearItem();
                                    clearItems.put(selected, (ClearItem) item);
                                }
                            } else {
                                item = showAllItem;
                            }
                        }
                        if (item == null) {
                            --index;
                        }
                    }
                }
            }
            return item;
        } finally {
            // Attach runs in finally, so every returned item, control rows included, is tied to
            // this group and its adapter position.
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
            count += resolveCount(getSection(selected), selected);
            if (!isCacheable() && collapsible) {
                count += 1;
            }
        }
        return count;
    }
}
