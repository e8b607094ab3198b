package com.obnoren.player;

import android.text.TextUtils;

import com.obnoren.speech.SpeakerCatalog;

public class Voice implements SpeakerCatalog {

    public String displayName;

    public String voiceId;

    public String alias;

    public String sex;

    public String language; // e.g. zh_cn, zh_tw

    /**
     * name is replaced by its DISPLAY_NAMES entry when one exists; otherwise it is kept unchanged,
     * even if null or empty.
     */
    public Voice(String voiceId, String alias, String sex, String language, String name) {
        this.voiceId = voiceId;
        this.alias = alias;
        this.sex = sex;
        this.language = language;
        if (!TextUtils.isEmpty(name) && DISPLAY_NAMES.containsKey(name)) {
            this.displayName = DISPLAY_NAMES.get(name);
        } else {
            this.displayName = name;
        }
    }
    
    public boolean isSimplifiedChinese() {
        // Exact, case-sensitive match on "zh_cn".
        return TextUtils.equals(language, "zh_cn");
    }

    public boolean isTraditionalChinese() { return TextUtils.equals(language, "zh_tw");}

    public boolean isSupportedLanguage() {
        return isSimplifiedChinese() || isTraditionalChinese();
    }

    /**
     * A speaker listed by the engine passes its accent as name; the accents with a DISPLAY_NAMES
     * entry are the supported ones.
     */
    public boolean isSupportedAccent() {
        return displayName != null && DISPLAY_NAMES.containsValue(displayName);
    }
}
