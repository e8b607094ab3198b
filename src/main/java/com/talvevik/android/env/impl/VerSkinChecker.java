package com.talvevik.android.env.impl;

import com.talvevik.android.env.SkinChecker;

/**
 * Accepts a skin by its version: the skin version must be at least the given version, or equal
 * to it when exact.
 */
public class VerSkinChecker implements SkinChecker {
    private final int version;
    private final boolean exact;

    private VerSkinChecker(int version, boolean exact) {
        this.version = version;
        this.exact = exact;
    }

    public static VerSkinChecker newInstance(int version, boolean exact) {
        return new VerSkinChecker(version, exact);
    }

    @Override
    public boolean isSupported(int skinVersion) {
        return exact ? skinVersion == version : skinVersion >= version;
    }
}
