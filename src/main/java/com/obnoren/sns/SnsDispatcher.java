/*
 * Abstract checks of whether social apps are installed or support a feature, each keyed by an app
 * ID or key. create() returns the implementation that forwards to the platform SDK helpers.
 */
package com.obnoren.sns;

import android.app.Activity;
import android.content.Context;

public abstract class SnsDispatcher {

    /**
     * Each call builds a new, stateless instance.
     */
    public static SnsDispatcher create() {
        return new SnsDispatcherImpl();
    }

    public abstract boolean isAppInstalled(Context context, String appId);

    public abstract boolean isAppAvailable(Context context, String appId);

    public abstract boolean isVersionSupported(Context context, String appId);

    public abstract boolean isSsoSupported(Activity activity, String appId);

    public abstract boolean isWeiboAppInstalled(Activity activity, String appKey, String redirectUrl);
}
