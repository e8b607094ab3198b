/*
 * Maps the flat positions of a list view onto the selected section of this group, framed by an
 * optional indexer row at the top and up to two trailing rows after the section's items.
 * getItemCount and getItem apply the same conditions in the same order, so the two must change
 * together or positions will drift. The trailing slot and toggle items are built lazily and cached
 * per section index, so later calls reuse the same instances. Every item that is returned is
 * attached to this group with the position it was asked for.
 */
package com.obnoren.protocol.action.item;

import android.util.SparseArray;

import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ItemListener;
import com.obnoren.protocol.form.ViewContext;

import java.util.List;

public class GroupedTreeList extends FormGroup {
    /**
     * Child list that forms the indexer row; whether it has text decides isFolded, and it receives
     * a child for every accepted section.
     */
    private final ChildNodeList indexer;
    /**
     * Slot items cached by section index, created the first time that section's slot row is
     * requested.
     */
    private final SparseArray<SlotItem> folderItems;
    private final SparseArray<ToggleItem> pageItems;
    public GroupedTreeList(int id, boolean cache) {
        super(id, cache);
        // The indexer is built with this group as its owner, before the caches, so it exists for
        // getViewType and isFolded.
        indexer = new ChildNodeList(this, false, 19);
        folderItems = new SparseArray<SlotItem>();
        pageItems = new SparseArray<ToggleItem>();
    }
    @Override
    public int getViewType() {
        return indexer.getViewType();
    }
    @Override
    public boolean isFolded() {
        // Folding follows the indexer's text: with text present, an extra row is counted and shown
        // at position 0.
        return indexer.hasText();
    }
    @Override
    public void onFoldChanged(boolean folded) {
        super.onFoldChanged(folded);
        // The indexer's enabled flag is kept equal to the new folded value after the base class
        // handles the change.
        indexer.setEnabled(folded);
    }
    @Override
    public boolean addSection(ViewContext context,
            int depth, List<FormItem> items, ItemListener listener,
            ActionState... states) {
        boolean result = super.addSection(context, depth, items, listener, states);
        if (result) {
            // The indexer gets a child only when the base class accepted the section, which keeps
            // its children in step with the accepted sections.
            indexer.addChild(context, states);
        }
        return result;
    }
    // Positions run: optional indexer, items of the selected section, then optional slot and toggle items.
    @Override
    public FormItem getItem(int value) {
        FormItem result = null;
        SlotItem folderItem;
        ToggleItem pageItem;
        try {
            int position = value;
            // Worked case, not cacheable and folded, section of size 3 with an active state and a
            // triggered action: 0 is the indexer, 1 to 3 are items 0 to 2, 4 is the slot, 5 is the
            // toggle.
            if (!isCacheable() && isFolded()) {
                result = value == 0 ? indexer : null;
                if (result != null) {
                    return result;
                }
                // From here on, position is relative to the section's first item.
                --position;
            }
            int section = getSelected();
            if (section != -1) {
                ActionGroup collection = getSection(section);
                result = collection.getItem(position);
                if (result != null) {
                    result.setIndex(section);
                    result.setRange(position, collection.getItemCount());
                    return result;
                }
                // When the section yields no item at this offset, the offset moves past its item
                // rows, so the first trailing row becomes 0.
                position -= collection.getSize();
                if (!isCacheable() && collection.isStateActive()) {
                    if (position == 0) {
                        folderItem = folderItems.get(section);
                        if (folderItem == null) {
                            folderItem = new SlotItem();
                            folderItem.setTarget(collection.getState());
                            folderItems.put(section, folderItem);
                        }
                        result = folderItem;
                    }
                    if (result != null) {
                        return result;
                    }
                    --position;
                }
                if (!isCacheable() && collection.hasTriggeredAction() && !collection.isEmpty()) {
                    if (position == 0) {
                        pageItem = pageItems.get(section);
                        if (pageItem == null) {
                            // The paused flag is read only when the item is created; the cached
                            // item keeps that value on later calls.
                            pageItem = new ToggleItem(8, section, -1, isPaused());
                            pageItem.setDetail(collection.getAction(1));
                            pageItems.put(section, pageItem);
                        }
                        result = pageItem;
                    }
                    // Any position past the toggle row ends here with null.
                    return result;
                }
            }
            return result;
        } finally {
            if (result != null) {
                // Attaches with the caller's original value, not the adjusted offset; this also
                // covers the early returns inside the try.
                result.attach(this, value);
            }
        }
    }
    @Override
    public int getItemCount() {
        // The count must match getItem: one indexer row, the section's size, and one each for the
        // slot and toggle rows under the same conditions.
        int result = !isCacheable() && isFolded() ? 1 : 0;
        int section = getSelected();
        if (section != -1) {
            ActionGroup collection = getSection(section);
            result += collection.getSize();
            if (!isCacheable()) {
                if (collection.isStateActive()) {
                    result += 1;
                }
                if (collection.hasTriggeredAction() && !collection.isEmpty()) {
                    result += 1;
                }
            }
        }
        return result;
    }
}
