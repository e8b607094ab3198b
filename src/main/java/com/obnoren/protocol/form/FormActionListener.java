/*
 * Callback for form items that receives events by category, notice of sent values, and FormAction
 * requests carrying a Bundle.
 */
package com.obnoren.protocol.form;

import android.os.Bundle;

import java.util.Map;

public interface FormActionListener {
    void onEvent(FormItem caller, String category, Map<String, String> event);

    void onEventSent(FormItem caller, String category, Map<String, String> values);

    void onAction(FormItem caller, FormEvents.FormAction action, Bundle data);
}
