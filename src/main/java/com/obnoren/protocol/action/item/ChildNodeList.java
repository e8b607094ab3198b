/*
 * Header item that keeps one ActionGroup per section root added through addChild. It forwards
 * selection to its parent FormGroup: applyState sets the parent's selected index and getSize reads
 * it back. hasText joins every root's caption to tell whether any text exists.
 */
package com.obnoren.protocol.action.item;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnoren.protocol.form.ActionGroup;
import com.obnoren.protocol.form.ActionState;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.ViewContext;

import java.util.ArrayList;
import java.util.List;

public class ChildNodeList extends FormItem<Object> {
    private final FormGroup parent;
    private final List<ActionGroup> children = new ArrayList<>();
    private final boolean recursive;
    private final int mode;
    /**
     * Starts at 0 and is changed only by advanceState.
     */
    private int state = 0;
    private boolean enabled;

    public ChildNodeList(FormGroup parent, boolean recursive, int mode) {
        this.parent = parent;
        this.recursive = recursive;
        this.mode = mode;
    }

    /**
     * When recursive, alternates 1 and -1 starting from the initial 0, going 0 to 1 to -1 to 1;
     * when not recursive, always 0.
     */
    public int advanceState() {
        state = (recursive ? (state == 1 ? -1 : 1) : 0);
        return state;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public List<ActionGroup> getChildren() {
        return children;
    }

    public ActionGroup getChild(int position) {
        return children.get(position);
    }

    public void addChild(@NonNull ViewContext root, ActionState... options) {
        children.add(new ActionGroup(root, options));
    }

    /**
     * Whether the roots of the children hold any text at all.
     *
     * @return true if the joined texts are not empty
     */
    public boolean hasText() {
        StringBuilder textBuilder = new StringBuilder();
        for (ActionGroup child : children) {
            ViewContext document = child.getRoot();
            // Sections with no root add nothing to the text.
            if (document != null) {
                textBuilder.append(document.getCaption());
            }
        }
        return !TextUtils.isEmpty(textBuilder.toString());
    }

    public void applyState(int state) {
        parent.setSelected(state);
    }

    /**
     * Returns the parent's selected index, not the number of children.
     */
    public int getSize() {
        return parent.getSelected();
    }

    @Override
    public int getViewType() {
        return mode;
    }
}
