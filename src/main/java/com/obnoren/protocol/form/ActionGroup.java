/*
 * A section that ties a source ViewContext to an optional item list, an ItemListener and a set of
 * ActionStates looked up by type2. The type2 1 action carries tracked base and max values:
 * recordOnTypeOne feeds them, resetTrackedAction clears them and hasTriggeredAction tests them.
 */
package com.obnoren.protocol.form;

import java.util.ArrayList;
import java.util.List;

public class ActionGroup {

    private ViewContext root;
    private List<FormItem> items;
    private ItemListener state;
    private ActionState[] actions;

    public ActionGroup(ViewContext source, ActionState... actions) {
        this.root = source;
        this.actions = actions;
    }

    public ActionGroup(ViewContext source, List<FormItem> items, ItemListener state, ActionState... actions) {
        this.root = source;
        this.items = items;
        this.state = state;
        this.actions = actions;
    }

    public ViewContext getRoot() {
        return root;
    }

    public ItemListener getState() {
        return state;
    }

    public void addItems(List<FormItem> items) {

        // The short constructor leaves items null, so the list is created on first add; a list
        // passed to the long constructor is added to in place.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        this.items.addAll(items);
    }

    public void removeItem(FormItem item) {
        if (this.items != null) {
            this.items.remove(item);
        }
    }

    public boolean isStateActive() {
        return state != null && state.isActive();
    }

    /**
     * Returns the first action with that type2 in constructor order, or null if none matches or no
     * actions were given.
     */
    public ActionState getAction(int type2) {
        if (actions != null) {
            for (ActionState action : actions) {
                if (action.matchesType(type2)) {
                    return action;
                }
            }
        }
        return null;
    }

    public FormItem getItem(int index) {
        // Any index below 0 or past the end returns null instead of throwing.
        return items != null && items.size() > index && index > -1 ? items.get(index) : null;
    }

    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    public int getSize() {
        return items != null ? items.size() : 0;
    }

    public FormItem getFirstItem() {
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    public boolean hasTriggeredAction() {
        boolean state = false;
        if(actions != null) {
            // Checks every type2 1 action, while recordOnTypeOne and resetTrackedAction touch only
            // the first.
            for (ActionState action : actions
                    ) {
                if(action.matchesType(1) && action.isSatisfied()) {
                    state = true;
                    break;
                }
            }
        }
        return state;
    }

    public void recordOnTypeOne(int baseValue, int maxValue) {

        ActionState action = getAction(1);
        if (action != null) {
            action.recordValues(baseValue, maxValue);
        }
    }

    public void resetTrackedAction() {
        ActionState action = getAction(1);
        if(action != null) {
            action.reset();
        }
    }

    /**
     * 获取项目数量
     * @return 项目数量
     */
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
