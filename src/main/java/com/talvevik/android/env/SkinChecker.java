package com.talvevik.android.env;

/**
 * Decides whether a skin built for the given skin version may be applied.
 */
public interface SkinChecker {

    /**
     * @param skinVersion version the skin was built for
     * @return true when the skin may be applied
     */
    boolean isSupported(int skinVersion);
}
