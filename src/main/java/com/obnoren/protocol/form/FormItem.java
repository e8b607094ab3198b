/*
 * Base for a single form entry with data type D. It records its ordinal, its index within a
 * section, its position and the FormGroup it is attached to, plus a first/last range that tells
 * whether it closes its section. Style lookups and removal go through the attached group, so
 * attach must come first. Action handling, data binding and value recording are no-ops for
 * subclasses to override.
 */
package com.obnoren.protocol.form;

import android.support.annotation.NonNull;

import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdDataConst;

public abstract class FormItem<D> implements FormEvents {
    /**
     * All three stay -1 until set; index is the section position that removal passes to the
     * group's removeItem.
     */
    private int ordinal = -1, index = -1, position = -1;
    private FormGroup group;
    private int mFirst = -1, mLast = -1;

    public FormEntity.StyleForm findForm(NdDataConst.FormStyle style) {
        return this.group != null ?
                this.group.findStyleForm(style) : null;
    }

    public int getColumnCount() {
        return 1;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public boolean shouldAutoRun() {
        return false;
    }

    public void handleAction(int key, int count, FormEventListener listener) {
    }

    public void bindData(int key, int count, D data) {
    }

    public void recordValues(int key, int count) {
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Requires attach first; unlike reset, it does not guard against a null group.
     */
    public void removeFromSection() {
        this.group.removeItem(index, this);
    }

    /**
     * The flag is ignored here; only the index is stored.
     */
    public void setIndexWithFlag(int index, int flag) {
        this.index = index;
    }

    public void attach(@NonNull FormGroup group, int position) {
        this.group = group;
        this.position = position;
    }

    public void setRange(int first, int last) {
        this.mFirst = first;
        this.mLast = last;
    }

    /**
     * True only when both ends are set and first is one below last: setRange(4, 5) gives true,
     * while setRange(5, 5) or the unset defaults give false.
     */
    public boolean isLastInSection() {
        return mFirst != -1 &&
                mLast != -1 &&
                mFirst == mLast -1;
    }

    public FormGroup getGroup() {
        return group;
    }

    public int getPosition() {
        return position;
    }

    /** Takes this item out of its group's section at the current index, if attached to a group. */
    public void reset() {
        if (group != null)
            group.removeItem(index, this);
    }

    public abstract int getViewType();
}
