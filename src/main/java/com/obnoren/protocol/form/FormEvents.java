/*
 * Defines FormAction, an enum of form actions that each carry an integer key, with fromKey mapping
 * a key back to its action.
 */
package com.obnoren.protocol.form;

public interface FormEvents {
    enum FormAction {
        NONE(0),
        SHOW_IMGS(1),
        CHANGED_OUTER_TAB(2);

        public final int key;

        FormAction(int key) {
            this.key = key;
        }

        public static FormAction fromKey(int key) {
            // Keys other than 1 and 2, including 0 and any unknown key, resolve to NONE.
            return key == SHOW_IMGS.key ? SHOW_IMGS :
                   key == CHANGED_OUTER_TAB.key ? CHANGED_OUTER_TAB :
                   NONE;
        }
    }
}
