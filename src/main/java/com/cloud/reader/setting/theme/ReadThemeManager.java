/*
 * Singleton that builds all read themes from style resources once and tracks which one is current.
 * init puts eleven fixed themes and the editable theme into a list sorted by tag and into a map
 * keyed by the tag as a string. It also builds a separate night theme that is in neither
 * collection. The night flag and the chosen day theme's tag live in the "ReadThemeManager"
 * preferences. getCurrentTheme returns the night theme, or looks the day tag up in the map. Before
 * init the list is empty and theme lookups return null.
 */
package com.cloud.reader.setting.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.annotation.NonNull;

import com.toutiao.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 阅读主题样式管理
 */
public class ReadThemeManager {
    /**
     * Set by the first init call; every later call returns at once.
     */
    private final AtomicBoolean initialized;
    private final List<ReadThemeItem> themeList;
    private final Map<String, ReadThemeItem> themeMap;
    private ReadThemeItem nightTheme;
    private EditableTheme editableTheme;
    /**
     * The fixed day styles in build order. Their final order comes from the tag sort in init.
     */
    private static final int[] themeStyles;

    static {
        themeStyles = new int[]{R.style.ReadTheme_1001, R.style.ReadTheme_1002, R.style.ReadTheme_1003,
                R.style.ReadTheme_1004, R.style.ReadTheme_1005, R.style.ReadTheme_1006, R.style.ReadTheme_1007,
                R.style.ReadTheme_1008, R.style.ReadTheme_1009, R.style.ReadTheme_1010, R.style.ReadTheme_1011};
    }

    private ReadThemeManager() {
        initialized = new AtomicBoolean(false);
        themeList = new ArrayList<ReadThemeItem>();
        themeMap = new HashMap<String, ReadThemeItem>();
    }

    /**
     * All themes are built from the first caller's context. Later calls with another context
     * change nothing.
     */
    public void init(@NonNull Context context) {
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        nightTheme = new ThemeStyle(context, R.style.ReadTheme_2001);
        editableTheme = new EditableTheme(context, "EditableReadTheme", R.style.ReadTheme_1101);
        for (int resId : themeStyles) {
            ReadThemeItem theme = new ThemeStyle(context, resId);
            themeList.add(theme);
            // If two themes share a tag, the later one replaces the earlier in the map, while both
            // stay in the list.
            themeMap.put(String.valueOf(theme.getTag()), theme);
        }
        themeList.add(editableTheme);
        themeMap.put(String.valueOf(editableTheme.getTag()), editableTheme);
        // Sorting by tag places the editable theme by its tag rather than at the end.
        Collections.sort(themeList, new ThemeComparator());
    }

    /**
     * Returns the live list, so every caller shares the same sorted instance.
     */
    public List<ReadThemeItem> getThemes() {
        return themeList;
    }

    public EditableTheme getEditableTheme() {
        return editableTheme;
    }

    // get / set night mode enable
    public boolean isNightEnabled(@NonNull Context context) {
        SharedPreferences settings = context.getSharedPreferences("ReadThemeManager", Context.MODE_PRIVATE);
        return settings.getBoolean("night_enable", false);
    }

    public void setNightEnabled(@NonNull Context context, boolean enable) {
        Editor editor = context.getSharedPreferences("ReadThemeManager", Context.MODE_PRIVATE).edit();
        editor.putBoolean("night_enable", enable);
        editor.commit();
    }

    // get / set day theme
    public ReadThemeItem getDayTheme(@NonNull Context context) {
        SharedPreferences settings = context.getSharedPreferences("ReadThemeManager", Context.MODE_PRIVATE);
        // Defaults to tag 1 when nothing is saved. Returns null when no loaded theme has the
        // stored tag.
        int themeTag = settings.getInt("day_theme_tag", 1);
        return themeMap.get(String.valueOf(themeTag));
    }

    public void setDayTheme(@NonNull Context context, @NonNull ReadThemeItem theme) {
        Editor editor = context.getSharedPreferences("ReadThemeManager", Context.MODE_PRIVATE).edit();
        editor.putInt("day_theme_tag", theme.getTag());
        editor.commit();
    }

    /**
     * Returns -1 when the day theme is not in the list, including when it is null.
     */
    public int getDayThemeIndex(@NonNull Context context) {
        ReadThemeItem dayTheme = getDayTheme(context);
        return themeList.indexOf(dayTheme);
    }

    // get current theme
    public ReadThemeItem getCurrentTheme(@NonNull Context context) {
        // Night mode takes precedence over the saved day tag without clearing it, so turning night
        // mode off brings the same day theme back.
        boolean nightMode = isNightEnabled(context);
        return nightMode ? nightTheme : getDayTheme(context);
    }

    public int getCurrentTextColor(@NonNull Context context) {
        ReadThemeItem currentTheme = getCurrentTheme(context);
        return currentTheme.getTextColor();
    }

    public int getCurrentTag(@NonNull Context context) {
        ReadThemeItem currentTheme = getCurrentTheme(context);
        return currentTheme.getTag();
    }

    /**
     * Clearing the preferences turns night mode off and sets the day theme back to tag 1. The
     * editable theme's colors are reset too once init has run.
     */
    public void resetThemes(@NonNull Context context) {
        Editor editor = context.getSharedPreferences("ReadThemeManager", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        if (editableTheme != null) {
            editableTheme.clearSettings();
        }
    }

    /**
     * Created on the first call through the holder class; init must still be called separately.
     */
    public static ReadThemeManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ReadThemeManager instance = new ReadThemeManager();
    }
}
