/*
 * Gathers the share feature's string resource ids under ShareIds, so callers can refer to them in
 * one place.
 */
package com.obnoren.share;

public final class ShareResources {
    public static final class ShareIds{
        public static final int share_chooser = R.string.share_chooser;

        public static final int share_cancel = R.string.share_cancel;

        public static final int share_failed = R.string.share_failed;

        public static final int share_success = R.string.share_success;
    }
}
