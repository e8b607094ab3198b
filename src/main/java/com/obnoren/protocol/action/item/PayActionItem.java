/*
 * Handles the AUTO_PAY user action for a StyleForm4 item under action 3. handleAction hands the
 * form's rightAction to target.onItemInserted. On resultState 10000, bindData reads the id and
 * restype out of rightAction with parseActionLink and records auto-pay state 1 or 0 in
 * NdSaleDataCache. Turning auto-pay off also removes the item from its section.
 */
package com.obnoren.protocol.action.item;

import android.text.TextUtils;

import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdDataConst;
import com.obnoren.protocol.binary.NdSaleDataCache;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class PayActionItem extends BaseFormItem<FormEntity.StyleForm4, NdActionData> {
    private final AtomicBoolean executed = new AtomicBoolean(false);
    private FormEntity.StyleForm4 form;

    public PayActionItem(FormEntity.StyleForm4 form) {
        super(form);
        this.form = form;
    }

    public FormEntity.StyleForm4 getForm() {
        return form;
    }

    @Override
    public void handleAction(int action, int from, FormEventListener target) {
        super.handleAction(action, from, target);
        switch (action) {
            case 3: {
                switch (NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(from))) {
                    case AUTO_PAY: {
                        if (target != null) {
                            // Each AUTO_PAY call with a non-null target sends; rightAction is the
                            // address and no extra parameters are added.
                            target.onItemInserted(this, getGroup(),
                                    form.rightAction, null, false,
                                    from, false, true);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void bindData(int action, int from, NdActionData bundle) {
        super.bindData(action, from, bundle);
        switch (action) {
            case 3: {
                switch (NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(from))) {
                    case AUTO_PAY: {
                        // Any other resultState, or a null bundle, leaves the cache and the
                        // section unchanged.
                        if (bundle != null && bundle.resultState == 10000) {
                            ActionLinkParams params = parseActionLink(form.rightAction);
                            if (bundle.isActionNewStatus) {
                                NdSaleDataCache.getNdSaleDataCache().setBookAutoPayState(
                                        params.targetId, params.resType, 1);
                            } else {
                                NdSaleDataCache.getNdSaleDataCache().setBookAutoPayState(
                                        params.targetId, params.resType, 0);
                                // Only the off state removes the item; the on state leaves it in
                                // place.
                                removeFromSection();
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Splits rightAction on '&' and matches keys case-insensitively by prefix; values keep their
     * case. Example: "id=ab%20c&resType=2" gives targetId "ab c" and resType 2. Missing keys leave
     * targetId null and resType 0, and a later duplicate key overwrites an earlier one. A
     * non-numeric restype makes Integer.valueOf throw NumberFormatException.
     */
    public static ActionLinkParams parseActionLink(String rightAction) {
        ActionLinkParams params = new ActionLinkParams();
        if (!TextUtils.isEmpty(rightAction)) {
            String[] options = rightAction.split("&");
            for (int i = 0, count = options.length; i < count; i++) {
                if (options[i].toLowerCase(Locale.getDefault())
                        .startsWith("id=")) {
                    // Decoded with URLDecoder's single-argument form, which uses the platform
                    // default charset.
                    params.targetId = URLDecoder.decode(options[i].substring(3));
                } else if (options[i].toLowerCase(Locale.getDefault())
                        .startsWith("restype=")) {
                    params.resType = Integer
                            .valueOf(options[i].substring(8));
                }
            }
        }
        return params;
    }

    @Override
    public void recordValues(int action, int from) {
        super.recordValues(action, from);
        switch (action) {
            case 3: {
                switch (NdDataConst.FrameUserDoType.toFrameUserDoType(String.valueOf(from))) {
                    case AUTO_PAY: {
                        executed.compareAndSet(true, false);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public int getViewType() {
        return 14;
    }

    /**
     * Filled by parseActionLink; fields default to null and 0.
     */
    private static class ActionLinkParams {
        private String targetId;
        private int resType;
    }
}
