package com.talvevik.android.env;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds the environment setup and skin checker of the application, and the live EnvUIChangers
 * that follow them.
 */
public final class EnvResManager {
    private static final EnvResManager GLOBAL = new EnvResManager();

    private EnvSetup envSetup;
    private SkinChecker skinChecker;
    /**
     * Weak keys: a changer leaves the set when its view is collected.
     */
    private final Set<EnvUIChanger<?, ?>> changers =
            Collections.newSetFromMap(new WeakHashMap<EnvUIChanger<?, ?>, Boolean>());

    private EnvResManager() {
    }

    public static EnvResManager getGlobal() {
        return GLOBAL;
    }

    public void setEnvSetup(EnvSetup envSetup) {
        this.envSetup = envSetup;
    }

    public void setSkinChecker(SkinChecker skinChecker) {
        this.skinChecker = skinChecker;
    }

    public SkinChecker getSkinChecker() {
        return skinChecker;
    }

    /**
     * False until an EnvSetup is set.
     */
    public boolean isZh2Hant(Context context) {
        EnvSetup setup = envSetup;
        return setup != null && setup.isZh2Hant(context);
    }

    void register(EnvUIChanger<?, ?> changer) {
        synchronized (changers) {
            changers.add(changer);
        }
    }

    /**
     * Lets every live view apply the current setup again, e.g. after isZh2Hant changed. Call it on
     * the main thread.
     */
    public void notifyEnvChanged() {
        List<EnvUIChanger<?, ?>> list;
        synchronized (changers) {
            list = new ArrayList<EnvUIChanger<?, ?>>(changers);
        }
        for (EnvUIChanger<?, ?> changer : list) {
            changer.onEnvChanged();
        }
    }
}
