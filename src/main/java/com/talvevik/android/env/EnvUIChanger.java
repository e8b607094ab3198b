package com.talvevik.android.env;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import com.talvevik.android.env.widget.XViewCall;

import org.nlpcn.commons.lang.jianfan.JianFan;

/**
 * Applies the environment (EnvResManager) to one view; the view is called back through its
 * XViewCall when the environment changes.
 */
public class EnvUIChanger<V extends View, C extends XViewCall<V>> {
    private final V view;
    private final C call;

    public EnvUIChanger(V view, C call) {
        this.view = view;
        this.call = call;
        EnvResManager.getGlobal().register(this);
    }

    /**
     * Returns the text in Traditional Chinese while the setup asks for it, else the text itself.
     * Spans of a Spanned text are kept when the length does not change.
     */
    public CharSequence zh2Hant(CharSequence text) {
        if (TextUtils.isEmpty(text) || !EnvResManager.getGlobal().isZh2Hant(view.getContext())) {
            return text;
        }
        String source = text.toString();
        String converted = JianFan.j2f(source);
        if (converted.equals(source)) {
            return text;
        }
        if (text instanceof Spanned && converted.length() == source.length()) {
            SpannableString result = new SpannableString(converted);
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, result, 0);
            return result;
        }
        return converted;
    }

    void onEnvChanged() {
        call.onEnvChanged(view);
    }
}
