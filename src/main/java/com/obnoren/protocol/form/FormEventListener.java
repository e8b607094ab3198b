/*
 * Wider callback for form items that repeats the onEvent, onEventSent and onAction signatures of
 * FormActionListener and adds reports of item updates, additions, insertions and selection within
 * a FormGroup.
 */
package com.obnoren.protocol.form;

import android.os.Bundle;

import java.util.Map;

public interface FormEventListener {

    void onItemUpdated(FormItem caller, FormGroup group, int key, int position, String value, int start, int count, int flag);

    void onItemAdded(FormItem caller, FormGroup group, String oldValue, String newValue, int start, boolean success);

    void onItemInserted(FormItem caller, FormGroup group, String oldValue, String newValue, boolean success, int start, boolean leadIn, boolean press);

    void onItemSelected(FormItem caller, FormGroup group, int position);

    void onEvent(FormItem caller, String category, Map<String, String> event);

    /**
     * Being varargs, values may arrive as an empty array when no values are passed.
     */
    void onTrack(String category, String... values);

    void onEventSent(FormItem caller, String category, Map<String, String> values);

    void onAction(FormItem caller, FormEvents.FormAction action, Bundle data);
}
