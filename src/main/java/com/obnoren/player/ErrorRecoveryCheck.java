/*
 * Contract for deciding, from a context and an exception, whether playback should recover.
 */
package com.obnoren.player;

import android.content.Context;

public interface ErrorRecoveryCheck<E extends Exception> {
    boolean shouldRecover(Context context, E exception);
}
