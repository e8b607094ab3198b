/*
 * Holds a form's sections as ActionGroups in two SparseArrays. One is keyed by creation order and
 * used by every position-based method. The other is keyed by the caller's tag, so later addSection
 * calls with the same positive tag extend an existing section. The class also tracks a selected
 * section position, a paused flag, a cacheable flag and a style id, and looks up style forms from
 * an optional list. Subclasses supply the item count, item lookup and view type, and fold handling
 * is a no-op by default.
 */
package com.obnoren.protocol.form;

import android.util.SparseArray;

import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst;

import java.util.List;

public abstract class FormGroup {
    /**
     * Keyed by position, because addSection appends at sections.size(); keys therefore run 0..n-1
     * with no gaps, and nothing here removes a section.
     */
    private final SparseArray<ActionGroup> sections = new SparseArray<>();
    /**
     * Keyed by tag. A tag of zero or below always makes a new section and overwrites its earlier
     * entry here. For example, two calls with tag 0 create positions 0 and 1, while tag 0 maps
     * only to the group at position 1.
     */
    private final SparseArray<ActionGroup> sectionIndex = new SparseArray<>();
    private final boolean cacheable;
    private final int styleId;
    /**
     * -1 means nothing is selected, so getSelectedSection returns null until setSelected names an
     * existing position.
     */
    private int selected = -1;
    private List<FormEntity.StyleForm> styleForms;
    private boolean paused;

    public FormGroup(int styleId, boolean cacheable) {
        this.styleId = styleId;
        this.cacheable = cacheable;
    }

    public void setStyleForms(List<FormEntity.StyleForm> list) {
        this.styleForms = list;
    }

    /**
     * Returns the first form whose style matches, or null when the list is unset, empty or has no
     * match.
     */
    public FormEntity.StyleForm findStyleForm(NdDataConst.FormStyle style) {
        if (styleForms != null && !styleForms.isEmpty())
            for (FormEntity.StyleForm form: styleForms)
                if (form.getFormStyle() == style)
                    return form;
        return null;
    }

    public boolean isFolded() {
        return false;
    }

    public void onFoldChanged(boolean folded) {
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isCacheable() {
        return cacheable;
    }

    /**
     * Adds a new section, or adds the items to the section already registered under a positive tag.
     * Returns whether a new section was created.
     */
    public boolean addSection(ViewContext context, int tag, List<FormItem> items, ItemListener listeners, ActionState... states) {
        boolean b;
        if (tag > 0 && sectionIndex.get(tag) != null) {
            sectionIndex.get(tag).addItems(items);
            b = false;
        } else {
            final ActionGroup group = new ActionGroup(context, items, listeners, states);
            sections.append(sections.size(), group);
            sectionIndex.put(tag, group);
            b = true;
        }
        return b;
    }

    public abstract FormItem getItem(int i);

    public final void updateSection(int position, List<FormItem> items) {
        final ActionGroup section = sections.get(position);
        if (section != null)
            section.addItems(items);
    }

    public void removeItem(int index, FormItem item) {
        final ActionGroup store = this.sections.get(index);
        if (store != null)
            store.removeItem(item);
    }

    public abstract int getItemCount();

    public abstract int getViewType();

    public final int getSelected() {
        return selected;
    }

    public final int getSectionCount() {
        return sections.size();
    }

    public final void setSelected(int selected) {
        this.selected = selected;
    }

    public final ActionGroup getSelectedSection() {
        return sections.get(selected);
    }

    public final ActionGroup getSection(int position) {
        return sections.get(position);
    }

    public final void setSectionRange(int position, int first, int last) {
        // Unlike updateSection and removeItem, this method and refreshSection do not check for a
        // missing section and throw a NullPointerException on an unknown position.
        this.sections.get(position).recordOnTypeOne(first, last);
    }

    public final void refreshSection(int position) {
        this.sections.get(position).resetTrackedAction();
    }

    public final boolean isEmpty() {
        return this.getItemCount() == 0;
    }

    /**
     * A style id of 0 never matches, even when this group was built with 0.
     */
    public boolean matchesStyle(int styleId) {
        return styleId != 0 && this.styleId == styleId;
    }
}
