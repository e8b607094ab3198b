/*
 * Lays out the rows of the currently selected section as a flat list. When the group is not
 * cacheable, a ChildNodeList header takes position 0 if any section root has caption text. After
 * the section's own items comes at most one ToggleItem: a primary one for an empty section, or a
 * secondary one for a section with a triggered action. Toggles are made on first request and
 * cached per section index, so the same instance returns each time. getItemCount must count
 * exactly the rows getItem can return, in the same order.
 */
package com.obnoren.protocol.action.item;

import android.text.TextUtils;
import android.util.SparseArray;

import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.ActionUrls;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ItemListener;
import com.obnoren.protocol.form.ViewContext;
import com.obnoren.protocol.binary.NdDataConst;

import java.util.List;

public class NodeTree extends FormGroup {
    /**
     * Header row; it also supplies the view type and the fold state, and each accepted section's
     * root is added to it.
     */
    private final ChildNodeList sources;
    /**
     * Primary toggles for empty sections, keyed by section index.
     */
    private final SparseArray<ToggleItem> primaryItems = new SparseArray<>();
    /**
     * Secondary toggles for non-empty sections with a triggered action, keyed by section index.
     */
    private final SparseArray<ToggleItem> secondaryItems = new SparseArray<>();

    public NodeTree(int resId, boolean selective, int mode) {
        super(resId, selective);
        this.sources = new ChildNodeList(this, true, mode);
    }

    @Override
    public int getViewType() {
        return sources.getViewType();
    }

    /**
     * Folded here means the section roots together hold some caption text.
     */
    @Override
    public boolean isFolded() {
        return sources.hasText();
    }

    @Override
    public void onFoldChanged(boolean value) {
        super.onFoldChanged(value);
        sources.setEnabled(value);
    }

    @Override
    public boolean addSection(ViewContext root, int id, List<FormItem> items, ItemListener target, ActionState... options) {
        boolean result = super.addSection(root, id, items, target, options);
        // The header learns of a section only when the base group accepted it.
        if (result) {
            sources.addChild(root, options);
        }
        return result;
    }

    @Override
    public FormItem getItem(int position) {
        FormItem formItem = null;
        try {
            int subOffset = position;
            // Position 0 is the header and the rest shift down by one. Example: folded and not
            // cacheable, position 3 becomes subOffset 2.
            if (!isCacheable() && isFolded()) {
                if (position == 0) {
                    formItem = sources;
                }
                if (formItem != null) {
                    return formItem;
                }
                subOffset = position - 1;
            }

            int contentIndex = getSelected();
            // With no selected section nothing is returned, as the header position was already
            // handled above.
            if (contentIndex == -1) return formItem;

            ActionGroup selection = getSection(contentIndex);
            formItem = selection.getItem(subOffset);
            if (formItem != null) {
                // Items from the section are tagged with the section index and their offset within
                // it.
                formItem.setIndex(contentIndex);
                formItem.setRange(subOffset, selection.getItemCount());
                return formItem;
            }

            // From here subOffset counts rows past the end of the section's items.
            subOffset -= selection.getSize();
            if (!isCacheable() && selection.isEmpty()) {
                if (subOffset == 0) {
                    ToggleItem toggle = primaryItems.get(contentIndex);
                    if (toggle == null) {
                        ActionState current = selection.getAction(1);
                        NdDataConst.FrameCommentType type;
                        int currentType;
                        if (current != null && !TextUtils.isEmpty(current.getUrl())
                                && (type = ActionUrls.parseCommentType(current.getUrl())) != null) {
                            currentType = type.value;
                        } else {
                            currentType = -1;
                        }
                        // Primary toggles use type 21, which never auto-runs because
                        // ToggleItem.shouldAutoRun only auto-runs type 8.
                        toggle = new ToggleItem(21, contentIndex, currentType, false);
                        toggle.setDetail(current);
                        primaryItems.put(contentIndex, toggle);
                    }
                    // An unsatisfied detail yields no row, matching getItemCount, which counts
                    // this row only when action 1 is satisfied.
                    if (toggle.isDetailReady()) {
                        formItem = toggle;
                    }
                }
                if (formItem != null) {
                    return formItem;
                }
                subOffset--;
            }

            // Requires a non-empty section, so for any one section the primary and secondary rows
            // never both appear.
            if (!isCacheable() && selection.hasTriggeredAction() && !selection.isEmpty()) {
                if (subOffset == 0) {
                    ToggleItem toggle = secondaryItems.get(contentIndex);
                    if (toggle == null) {
                        ActionState current = selection.getAction(1);
                        NdDataConst.FrameCommentType type;
                        int currentType;
                        if (current != null && !TextUtils.isEmpty(current.getUrl())
                                && (type = ActionUrls.parseCommentType(current.getUrl())) != null) {
                            currentType = type.value;
                        } else {
                            currentType = -1;
                        }
                        // Type 8 can auto-run; its autoRun flag is taken from isPaused() once,
                        // when the toggle is first made.
                        toggle = new ToggleItem(8, contentIndex, currentType, isPaused());
                        toggle.setDetail(current);
                        secondaryItems.put(contentIndex, toggle);
                    }
                    formItem = toggle;
                }
                if (formItem != null) {
                    return formItem;
                }
                subOffset--;
            }
            return formItem;
        } finally {
            // Every returned item gets attached to this group.
            if (formItem != null) {
                // Attached with the outer position, not subOffset.
                formItem.attach(this, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (!isCacheable() && isFolded()) {
            count++;
        }

        int contentIndex = getSelected();
        if (contentIndex == -1) return count;

        ActionGroup selection = getSection(contentIndex);
        count += selection.getSize();

        // Same test as isDetailReady on the primary toggle's detail, which is action 1.
        if (!isCacheable() && selection.isEmpty() && selection.getAction(1) != null &&
                selection.getAction(1).isSatisfied()) {
            count++;
        }
        if (!isCacheable() && selection.hasTriggeredAction() && !selection.isEmpty()) {
            count++;
        }
        return count;
    }

    @Override
    public final boolean matchesStyle(int action) {
        // Never matches any action.
        return false;
    }
}
