package com.talvevik.android.env;

import android.content.Context;

/**
 * Where the user's environment choices are kept; EnvResManager reads them through this.
 */
public interface EnvSetup {

    /**
     * @param context context
     * @return true when Simplified Chinese text is shown as Traditional Chinese
     */
    boolean isZh2Hant(Context context);
}
