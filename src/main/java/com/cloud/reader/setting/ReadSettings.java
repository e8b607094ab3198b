/*
 * Keeps the reader's layout and behaviour settings in one lazily built singleton whose fields
 * mirror keys in several private SharedPreferences files (font, margin, setting, rollstyle, one
 * file per roll mode, and others). getInstance reads every file when it builds the instance. Most
 * setters commit their key and then update the field. Setters that change layout then call
 * refreshReader, which raises needRefresh and invalidates the current book cache. Margin getters
 * choose between the plain and the book-mode sets by pageTurningMode, and the font getters choose
 * day or night values by dayMode. Margins are in dp and are pushed as pixels into PageView's
 * static fields by syncLayoutConfig.
 */
package com.cloud.reader.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.DisplayMetrics;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.text.cache.BookCacheManager;
import com.cloud.reader.bookread.text.layout.HeaderFooterDrawer;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

public class ReadSettings {
    /**
     * Built by getInstance and dropped by clearInstance; every caller shares it through the static
     * accessor.
     */
    private static ReadSettings instance = null;
    /**
     * Holds one [min, max] pair per roll mode, indexed by getRollMode; filled in getInstance and
     * used by getRollSpeedScaled.
     */
    private static int[][] rollSpeedRanges = new int[4][];
    /**
     * Holds speed progress per roll mode, 0..99 after setRollSpeed's clamp; being static, it keeps
     * its values across clearInstance until getInstance reloads them.
     */
    private static int[] rollSpeeds = new int[4];
    /**
     * Read from the display metrics when the instance is built.
     */
    private static int densityDpi;

    //页面设置参数
    public int fontSize = 8;
    public int fontVSpace = 20;
    public int fontHSpacing = 2;
    public int indentMode = 2; //首行缩进
    /**
     * Paragraph gap as a multiple of the line height; getParagraphDistancePx uses only the part
     * above 1.
     */
    public float paragraphDistance = 1.5f;
    //页边距
    public int marginLeft = 5;
    public int marginRight = 5;
    public int marginTop = 0;
    public int marginBottom = 0;

    //书籍模式边距
    public int marginBookModeLeft = 14;
    public int marginBookModeRight = 14;
    public int marginBookModeTop = 10;
    public int marginBookModeBottom = 0;

    /**
     * Chooses day or night values in the current* getters, and decides which of the day and night
     * setters trigger a refresh.
     */
    private boolean dayMode = true;
    public int dayFontSize = 8;
    public int dayVSpace = 20;
    public int dayHSpace = 2;

    public int nightFontSize = 8;
    public int nightVSpace = 20;
    public int nightHSpace = 2;

    /**
     * Roll style index; setRollStyleNum never writes 3, and getRollMode maps a stored 3 to 1.
     */
    public int rollStyleNum;

    //是否自动分章
    public boolean autoSplitChapter;

    public boolean isOptimal;

    public boolean keepOneLine;

    public boolean pageTurnningAnimation;

    public boolean screenControl;
    public boolean chapterNameControl;
    public boolean readDetailControl;
    /**
     * Raw stored screen option; getReadScreenSet reports a stored 2 as 0.
     */
    private int readScreenSet;

    /**
     * Holds Integer.MIN_VALUE until getInstance loads the stored value; the same applies to
     * settingSpace.
     */
    public int eyestrainCumulate = Integer.MIN_VALUE;
    public int settingSpace = Integer.MIN_VALUE;

    private boolean needOpenLastRead = true;
    private boolean signAlarmEnabled = false;
    /**
     * Set by refreshReader; only setNeedRefresh(false) clears it.
     */
    private boolean needRefresh = false;

    /**
     * A value of 0 selects the plain margins and any other value the book-mode margins; 1 also
     * fixes the roll mode at 3 and enables chapter-name control.
     */
    private int pageTurningMode;
    private boolean pageTurnAlwaysTurnNext;

    private int defaultNoteColor;//默认笔记颜色

    /**
     * Private, so instances come only from getInstance.
     */
    private ReadSettings() {

    }

    public int getEyestrainCumulate() {
        if (eyestrainCumulate != Integer.MIN_VALUE) {
            SharedPreferences settings = ApplicationInit.appContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
            eyestrainCumulate = settings.getInt("eyestrain_cumulate", 5);
            // A stored value outside the allowed range falls back to 5 through checkCumulate.
            eyestrainCumulate = checkCumulate(eyestrainCumulate);
        }
        return eyestrainCumulate;
    }

    /**
     * Checks the value first, so an out-of-range argument is stored as 5 rather than as given.
     */
    public void setEyestrainCumulate(int cumulate) {
        eyestrainCumulate = checkCumulate(cumulate);

        Editor editor = getEditor("setting");
        editor.putInt("eyestrain_cumulate", eyestrainCumulate).commit();
    }

    /**
     * Accepts values from 0 up to the length of options_cumulate_time, inclusive; anything else
     * becomes 5. For example, with 6 options, both 7 and -1 yield 5.
     */
    private int checkCumulate(int cumulate) {
        int maxCumulate = ApplicationInit.appContext.getResources().getStringArray(R.array.options_cumulate_time).length;
        if (cumulate < 0 || cumulate > maxCumulate) {
            cumulate = 5;
        }
        return cumulate;
    }

    public int getSettingSpace() {
        if (settingSpace != Integer.MIN_VALUE) {
            SharedPreferences settings = ApplicationInit.appContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
            settingSpace = settings.getInt("setting_space", 2);
            settingSpace = checkSettingSpace(settingSpace);
        }
        return settingSpace;
    }

    public int getIndentMode() {
        return indentMode;
    }

    /**
     * Converts paragraphDistance into extra pixels between paragraphs, using the line height of
     * the current font size and vertical spacing.
     */
    public float getParagraphDistancePx() {
        float fontsize = getCurrentFontSize();

        DisplayMetrics dm = ApplicationInit.appContext.getResources().getDisplayMetrics();
        float scalef = dm.scaledDensity;

        // Line height in pixels is the font size plus 12, scaled by scaledDensity and rounded,
        // plus the vertical spacing. For example, size 8, scaledDensity 2.0 and vspace 20 give
        // (int) 40.5 + 20 = 60.
        int lineheight = (int) (scalef * (fontsize + 12) + 0.5f) + getCurrentVSpace();
        float factor = paragraphDistance - 1;
        // Only the part above one line counts: with 1.5 the factor is 0.5, so 60 becomes 30. A
        // distance of 1 gives 0 and a distance below 1 gives a negative gap; the result is
        // truncated to int before it is returned as a float.
        return (int) (lineheight * factor);
    }

    public int getMarginLeft() {

        // Mode 0 uses the plain margin and every other mode the book-mode margin; the three
        // getters below follow the same rule. All values are in dp.
        return pageTurningMode == 0 ? marginLeft : marginBookModeLeft;
    }

    public int getMarginRight() {
        return pageTurningMode == 0 ? marginRight : marginBookModeRight;
    }

    public int getMarginTop() {
        return pageTurningMode == 0 ? marginTop : marginBookModeTop;
    }

    public int getMarginBottom() {
        return pageTurningMode == 0 ? marginBottom : marginBookModeBottom;
    }

    /**
     * Uses the same bounds rule as checkCumulate, checked against options_space_setting, with 2 as
     * the fallback.
     */
    private int checkSettingSpace(int space) {
        int maxSettingSpace = ApplicationInit.appContext.getResources().getStringArray(R.array.options_space_setting).length;
        if (space < 0 || space > maxSettingSpace) {
            space = 2;
        }
        return space;
    }

    public int getReadScreenSet() {
        // A stored 2 is reported as 0, while the field and the preference keep the raw value.
        return readScreenSet == 2 ? 0 : readScreenSet;
    }

    /**
     * Stores num as given, with no range check.
     */
    public void setReadScreenSet(int num) {
        Editor editor = getEditor("setting");
        editor.putInt("read_screen_set", num);
        editor.commit();
        readScreenSet = num;
    }

    public boolean isAutoSplitChapter() {
        return autoSplitChapter;
    }

    public boolean isPageTurnningAnimation() {
        return pageTurnningAnimation;
    }

    public boolean isNeedOpenLastRead() {
        return needOpenLastRead;
    }

    public boolean isSignAlarmEnable() {
        return signAlarmEnabled;
    }

    public boolean isScreenControl() {

        return screenControl;
    }

    public boolean isChapterNameControl() {
        // Only page-turning mode 1 reports the stored flag; every other mode gets false.
        return getInstance().getPageTurningMode() == 1 ? chapterNameControl : false;
    }

    public boolean isReadDetailControl() {
        return readDetailControl;
    }

    /**
     * Each simple setter here writes one key in the setting file, commits synchronously and then
     * updates the field.
     */
    public void setPageTurnningAnimation( boolean need ) {
        Editor editor = getEditor("setting");
        editor.putBoolean("isPageTurnningAnimation", need);
        editor.commit();
        pageTurnningAnimation = need;
    }

    public void setNeedOpenLastRead( boolean need ) {
        Editor editor = getEditor("setting");
        editor.putBoolean("isNeedOpenLastRead", need);
        editor.commit();
        needOpenLastRead = need;
    }

    public void setSignAlarmEnable(boolean isAlarm) {
        Editor editor = getEditor("setting");
        editor.putBoolean("signAlarmEnable", isAlarm);
        editor.commit();
        signAlarmEnabled = isAlarm;
    }

    /**
     * This setter and the two display toggles below also mark the reader for refresh and
     * invalidate the current cache.
     */
    public void setScreenControl( boolean isScreenControl ) {
        Editor editor = getEditor("setting");
        editor.putBoolean("isScreenControl", isScreenControl);
        editor.commit();
        screenControl = isScreenControl;
        refreshReader(true);
    }

    public void setChapterNameControl( boolean isChapterNameControl ) {
        Editor editor = getEditor("setting");
        editor.putBoolean("isChapterNameControl", isChapterNameControl);
        editor.commit();
        chapterNameControl = isChapterNameControl;
        refreshReader(true);
    }

    public void setReadDetailControl( boolean isReadDetailControl ) {
        Editor editor = getEditor("setting");
        editor.putBoolean("isReadDetailControl", isReadDetailControl);
        editor.commit();
        readDetailControl = isReadDetailControl;
        refreshReader(true);
    }

    /**
     * Writes default values into each preferences file and the matching fields, then refreshes the
     * reader and pushes the new margins to PageView.
     */
    public void resetToDefault() {

        Editor editor = getEditor("font");
        editor.putInt("size", 8).putInt("hspacing", 2).putInt("vspace", 20);
        editor.putInt("sizeDayMode", 8).putInt("hspacingDayMode", 2).putInt("vspaceDayMode", 20);
        editor.putInt("sizeNightMode", 8).putInt("hspacingNightMode", 2).putInt("vspaceNightMode", 20);
        // Uses a separate setting editor that is committed at once; the font editor commits on the
        // next line.
        getEditor("setting").putInt("read_screen_set", 0).commit();
        editor.commit();

        fontSize = 8;
        fontHSpacing = 2;
        fontVSpace = 20;

        dayFontSize = 8;
        dayHSpace = 2;
        dayVSpace = 20;

        nightFontSize = 8;
        nightHSpace = 2;
        nightVSpace = 20;
        readScreenSet = 0;

        // Writes to the same file as getEditor("setting"); showColorScheme is only written here
        // and no field mirrors it.
        Editor settingEditor = ApplicationInit.appContext.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        settingEditor.putBoolean("showColorScheme", true);
        settingEditor.putBoolean("isAutoSplitChapter", true);
        settingEditor.putBoolean("isPageTurnningAnimation", true);
        settingEditor.putBoolean("isNeedOpenLastRead", true);
        settingEditor.putBoolean("signAlarmEnable", true);
        settingEditor.putBoolean("isScreenControl", true);
        settingEditor.putBoolean("isChapterNameControl", true);
        settingEditor.putBoolean("isReadDetailControl", true);
        // Book mode (1) becomes the default, so after a reset the book-mode margins and roll mode
        // 3 apply.
        settingEditor.putInt("pageturningMode", 1);
        settingEditor.putBoolean("pageTurnAlwaysTurnNext", false);
        settingEditor.putInt("eyestrain_cumulate", 5);
        settingEditor.putInt("setting_space", 2);
        settingEditor.putInt("defaultNoteColor", 2);
        screenControl = true;
        chapterNameControl = true;
        readDetailControl = true;
        settingEditor.commit();
        // setOptimal(false) only records the flag and leaves the font values alone; they were
        // already reset above.
        setOptimal(false);
        eyestrainCumulate = 5;
        autoSplitChapter = true;
        pageTurnningAnimation = true;
        needOpenLastRead = true;
        signAlarmEnabled = true;
        pageTurningMode = 1;
        pageTurnAlwaysTurnNext = false;
        defaultNoteColor = 2;

        editor = getEditor("rollstyle");
        editor.putInt("num", 1);
        editor.commit();
        rollStyleNum = 1;

        // With need set to true, each speed is saved in its own roll-speed file; 50 sits mid-range
        // in 0..99.
        setRollSpeed(0, 50, true);
        setRollSpeed(1, 50, true);
        setRollSpeed(2, 50, true);
        setRollSpeed(3, 50, true);

        editor = getEditor("action");
        editor.putBoolean("isKeepOneLine", false);
        editor.commit();
        keepOneLine = false;

        editor = getEditor("indentMode");
        editor.putInt("mode", 2);
        editor.commit();
        indentMode = 2;

        editor = getEditor("paragraphDistance");
        editor.putFloat("distance", 1.5f);
        editor.commit();
        paragraphDistance = 1.5f;

        editor = getEditor("margin");
        editor.putInt("marginLeft", 5);
        editor.putInt("marginRight", 5);
        editor.putInt("marginTop", 0);
        editor.putInt("marginBottom", 0);
        editor.putInt("marginBookModeLeft", 14);
        editor.putInt("marginBookModeRight", 14);
        editor.putInt("marginBookModeTop", 10);
        editor.putInt("marginBookModeBottom", 0);
        editor.commit();
        marginLeft = 5;
        marginRight = 5;
        marginTop = 0;
        marginBottom = 0;
        marginBookModeBottom = 0;
        marginBookModeTop = 10;
        marginBookModeLeft = 14;
        marginBookModeRight = 14;

        // Resets only the field; setting_space was already written above.
        settingSpace = 2;

        // Runs after all fields are set, so the refresh flag and cache invalidation reflect the
        // defaults.
        refreshReader(true);

        // Both calls write the same four PageView margins; the second also sets topMargin from the
        // header height.
        syncLayoutConfig();
        syncReaderLayout();
    }

    /**
     * Pushes the margins as pixels into PageView's static fields and takes the top margin from the
     * header height. The margin getters depend on pageTurningMode, so call this after that mode is
     * set.
     */
    private void syncReaderLayout() {
        PageView.topMargin = HeaderFooterDrawer.getHeaderHeight();
        PageView.paddingTopPx = AppUtils.dpToPx(getInstance().getMarginTop());
        PageView.leftMargin = AppUtils.dpToPx(getInstance().getMarginLeft());
        PageView.rightMargin = AppUtils.dpToPx(getInstance().getMarginRight());
        PageView.bottomPadding = AppUtils.dpToPx(getInstance().getMarginBottom());
    }

    /**
     * Always saves the flag. Only when it is true does it also overwrite the font size and both
     * spacings for the shared, day and night keys with the defaults 8, 2 and 20.
     */
    public void setOptimal( boolean isOptimal ) {
        Editor editor = getEditor("font");
        editor.putBoolean("isOptimal", isOptimal);
        editor.commit();
        this.isOptimal = isOptimal;

        if (this.isOptimal) {
            // Reuses the editor after its commit and commits each group separately.
            editor.putInt("size", 8).putInt("hspacing", 2).putInt("vspace", 20);
            editor.commit();
            fontSize = 8;
            fontHSpacing = 2;
            fontVSpace = 20;

            editor.putInt("sizeDayMode", 8).putInt("hspacingDayMode", 2).putInt("vspaceDayMode", 20);
            editor.commit();
            dayFontSize = 8;
            dayHSpace = 2;
            dayVSpace = 20;

            editor.putInt("sizeNightMode", 8).putInt("hspacingNightMode", 2).putInt("vspaceNightMode", 20);
            editor.commit();
            nightFontSize = 8;
            nightHSpace = 2;
            nightVSpace = 20;
        }
    }

    /**
     * The next getInstance call builds a new instance and rereads every preferences file,
     * including the static roll speeds.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Synchronized, so concurrent first calls build only one instance; later calls return the
     * cached object.
     */
    public static synchronized ReadSettings getInstance() {
        if (instance != null) {
            return instance;
        }

        // The ranges are rebuilt each time an instance is created, in the same order as the files
        // in getRollPrefName.
        rollSpeedRanges[0] = new int[]{1, 100};
        rollSpeedRanges[1] = new int[]{250, 3000};
        rollSpeedRanges[2] = new int[]{4000, 40000};
        rollSpeedRanges[3] = new int[]{4000, 40000};

        // The field initializers are overwritten below with stored values, most of them using the
        // same default as their initializer.
        instance = new ReadSettings();

        final Context ctx = ApplicationInit.appContext;
        SharedPreferences preferences;
        densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
        preferences = ctx.getSharedPreferences("font", Context.MODE_PRIVATE);

        instance.fontSize = preferences.getInt("size", 8);
        instance.fontVSpace = preferences.getInt("vspace", 20);
        instance.fontHSpacing = preferences.getInt("hspacing", 2);

        if (instance.dayMode) {
            instance.dayFontSize = preferences.getInt("sizeDayMode", 8);
            instance.dayVSpace = preferences.getInt("vspaceDayMode", 20);
            instance.dayHSpace = preferences.getInt("hspacingDayMode", 2);

            instance.nightFontSize = preferences.getInt("sizeNightMode", 8);
            instance.nightVSpace = preferences.getInt("vspaceNightMode", 20);
            instance.nightHSpace = preferences.getInt("hspacingNightMode", 2);
        } else {
            instance.dayFontSize = preferences.getInt("sizeNightMode", 8);
            instance.dayVSpace = preferences.getInt("vspaceNightMode", 20);
            instance.dayHSpace = preferences.getInt("hspacingNightMode", 2);

            instance.nightFontSize = preferences.getInt("sizeNightMode", 8);
            instance.nightVSpace = preferences.getInt("vspaceNightMode", 20);
            instance.nightHSpace = preferences.getInt("hspacingNightMode", 2);
        }

        instance.isOptimal = preferences.getBoolean("isOptimal", false);

        preferences = ctx.getSharedPreferences("indentMode", Context.MODE_PRIVATE);
        instance.indentMode = preferences.getInt("mode", 2);

        preferences = ctx.getSharedPreferences("paragraphDistance", Context.MODE_PRIVATE);
        instance.paragraphDistance = preferences.getFloat("distance", 1.5f);

        preferences = ctx.getSharedPreferences("action", Context.MODE_PRIVATE);

        instance.keepOneLine = preferences.getBoolean("isKeepOneLine", false);

        preferences = ctx.getSharedPreferences("margin", Context.MODE_PRIVATE);
        instance.marginLeft = preferences.getInt("marginLeft", 5);
        instance.marginRight = preferences.getInt("marginRight", 5);
        instance.marginTop = preferences.getInt("marginTop", 0);
        instance.marginBottom = preferences.getInt("marginBottom", 0);

        instance.marginBookModeLeft = preferences.getInt("marginBookModeLeft", 14);
        instance.marginBookModeRight = preferences.getInt("marginBookModeRight", 14);
        instance.marginBookModeTop = preferences.getInt("marginBookModeTop", 10);
        instance.marginBookModeBottom = preferences.getInt("marginBookModeBottom", 0);

        preferences = ctx.getSharedPreferences("rollstyle", Context.MODE_PRIVATE);

        instance.rollStyleNum = preferences.getInt("num", 1);

        // Each roll mode keeps its speed under the key "num" in its own file, with indices
        // matching getRollPrefName.
        preferences = ctx.getSharedPreferences("rollSpeedPixelMode", Context.MODE_PRIVATE);
        rollSpeeds[0] = preferences.getInt("num", 50);
        preferences = ctx.getSharedPreferences("rollSpeedLineMode", Context.MODE_PRIVATE);
        rollSpeeds[1] = preferences.getInt("num", 50);
        preferences = ctx.getSharedPreferences("rollSpeedPageUnDownMode", Context.MODE_PRIVATE);
        rollSpeeds[2] = preferences.getInt("num", 50);
        preferences = ctx.getSharedPreferences("rollSpeedPageLeftRightMode", Context.MODE_PRIVATE);
        rollSpeeds[3] = preferences.getInt("num", 50);

        preferences = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
        instance.autoSplitChapter = preferences.getBoolean("isAutoSplitChapter", true);
        instance.pageTurnningAnimation = preferences.getBoolean("isPageTurnningAnimation", true);
        // Defaults to false when the key is missing, whereas resetToDefault writes true.
        instance.needOpenLastRead = preferences.getBoolean("isNeedOpenLastRead", false);
        instance.signAlarmEnabled = preferences.getBoolean("signAlarmEnable", true);
        instance.screenControl = preferences.getBoolean("isScreenControl", true);
        instance.chapterNameControl = preferences.getBoolean("isChapterNameControl", true);
        instance.readDetailControl = preferences.getBoolean("isReadDetailControl", true);
        instance.eyestrainCumulate = preferences.getInt("eyestrain_cumulate", 5);
        instance.settingSpace = preferences.getInt("setting_space", 2);
        instance.readScreenSet = preferences.getInt("read_screen_set", 0);
        instance.defaultNoteColor = preferences.getInt("defaultNoteColor", 2);
        instance.pageTurningMode = preferences.getInt("pageturningMode", 1);
        instance.pageTurnAlwaysTurnNext = preferences.getBoolean("pageTurnAlwaysTurnNext", false);

        return instance;
    }

    /**
     * Applies the size to both day and night values. Each half writes only when its value changes,
     * and only the mode in use can trigger a refresh.
     */
    public void setFontSize( int fontSize, boolean refreshReader ) {
        setDayFontSize(fontSize, refreshReader);
        setNightFontSize(fontSize, refreshReader);
    }

    public void setDayFontSize( int fontSize, boolean refreshReader ) {
        // An equal value returns without writing or refreshing.
        if (fontSize != dayFontSize) {
            com.cloud.reader.common.log.Logger.log(49, 0);
            Editor editor = getEditor("font");
            editor.putInt("sizeDayMode", fontSize);
            editor.commit();
            dayFontSize = fontSize;
            // Refreshes only when day values are in use and refreshReader is true; passing false
            // still saves the change but leaves the reader unmarked.
            if (dayMode && refreshReader) {
                refreshReader(true);
            }
        }
    }

    public void setNightFontSize( int fontSize, boolean refreshReader ) {
        if (fontSize != nightFontSize) {
            com.cloud.reader.common.log.Logger.log(49, 0);
            Editor editor = getEditor("font");
            editor.putInt("sizeNightMode", fontSize);
            editor.commit();
            nightFontSize = fontSize;
            if (!dayMode && refreshReader) {
                refreshReader(true);
            }
        }
    }

    /**
     * Unlike setFontSize, the vspace setters take no refresh flag: a changed value for the mode in
     * use always refreshes.
     */
    public void setVSpace( int vspace ) {
        setDayVSpace(vspace);
        setNightVSpace(vspace);
    }

    public void setDayVSpace( int vspace ) {
        if (vspace != dayVSpace) {
            com.cloud.reader.common.log.Logger.log(52, 0);
            Editor editor = getEditor("font");
            editor.putInt("vspaceDayMode", vspace);
            editor.commit();
            dayVSpace = vspace;
            if (dayMode) {
                refreshReader(true);
            }
        }
    }

    public void setNightVSpace( int vspace ) {
        if (vspace != nightVSpace) {
            com.cloud.reader.common.log.Logger.log(52, 0);
            Editor editor = getEditor("font");
            editor.putInt("vspaceNightMode", vspace);
            editor.commit();
            nightVSpace = vspace;
            if (!dayMode) {
                refreshReader(true);
            }
        }
    }

    public final void setKeepOneLine( boolean keep_oneline ) {
        Editor editor = getEditor("action");
        editor.putBoolean("isKeepOneLine", keep_oneline);
        editor.commit();
        keepOneLine = keep_oneline;

        refreshReader(true);
    }

    public final void setRollStyleNum( int num ) {
        // A value of 3 is ignored: it is neither saved nor set.
        if (3 != num) {
            Editor editor = getEditor("rollstyle");
            editor.putInt("num", num);
            editor.commit();
            rollStyleNum = num;
        }
    }

    /**
     * @param value:进度[0,100]
     */
    public final void setRollSpeed( int type, int value, boolean need ) {
        //limit 100 to 99
        if (value >= 100) {
            // Values of 100 or more become 99, so 100 and 150 both store 99; only negative values
            // reach the rejection below.
            value = 99;
        }
        // After the clamp only negative values fail here; they are logged and dropped, with
        // nothing stored.
        if (value < 0 || value > 100) {
            Logger.debug("error rollSpeed input");
            return;
        }
        // With need set to false, the speed changes only in memory and is lost when the instance
        // is rebuilt.
        if (need) {
            String settingName = getRollPrefName(type);
            Editor editor = getEditor(settingName);
            editor.putInt("num", value);
            editor.commit();
        }
        // type must be 0..3 because it indexes rollSpeeds directly, while getRollPrefName falls
        // back to the pixel-mode file for other values.
        rollSpeeds[type] = value;
    }

    /**
     * Maps a roll type to its preferences file; an unknown type is logged and uses the pixel-mode
     * file.
     */
    private String getRollPrefName( int paraType ) {
        String settingName;
        switch (paraType) {
            case 0:
                settingName = "rollSpeedPixelMode";
                break;
            case 1:
                settingName = "rollSpeedLineMode";
                break;
            case 2:
                settingName = "rollSpeedPageUnDownMode";
                break;
            case 3:
                settingName = "rollSpeedPageLeftRightMode";
                break;
            default:
                settingName = "rollSpeedPixelMode";
                Logger.debug("error rollType input");
                break;
        }
        return settingName;
    }

    /**
     * Returns the day value when dayMode is set, otherwise the night value; getParagraphDistancePx
     * builds on this and on getCurrentFontSize.
     */
    public final int getCurrentVSpace() {
        return dayMode ? getDayVSpace() : getNightVSpace();
    }

    public final int getDayVSpace() {
        return dayVSpace;
    }

    public final int getNightVSpace() {
        return nightVSpace;
    }

    public final int getCurrentHSpace() {
        return dayMode ? getDayHSpace() : getNightHSpace();
    }

    public final int getDayHSpace() {
        return dayHSpace;
    }

    public final int getNightHSpace() {
        return nightHSpace;
    }

    public final boolean isKeepOneLine() {
        return keepOneLine;
    }

    /**
     * @return [0,100]
     */
    public final int getRollSpeed() {
        // Returns the raw progress for the active roll mode, not the value scaled into that mode's
        // range.
        return rollSpeeds[getRollMode()];
    }

    public final int getRollSpeedScaled() {
        // Inverts progress into the mode's range as low + (100 - speed) * (high - low) / 100,
        // using integer division. For line mode, speed 50 gives 250 + 50 * 2750 / 100 = 1625 and
        // speed 99 gives 277, so higher progress yields a smaller result.
        return rollSpeedRanges[getRollMode()][0] + (100 - rollSpeeds[getRollMode()])
                * (rollSpeedRanges[getRollMode()][1] - rollSpeedRanges[getRollMode()][0]) / 100;
    }

    /**
     * Page-turning mode 1 always uses roll mode 3; other modes use rollStyleNum with 3 folded to
     * 1. The result indexes both static arrays, so rollStyleNum must be 0..3.
     */
    public int getRollMode() {

        if (pageTurningMode != 1) {
            return rollStyleNum == 3 ? 1 : rollStyleNum;
        } else {
            return 3;
        }

    }

    public final boolean isNeedRefresh() {
        return needRefresh;
    }

    public final void setNeedRefresh( boolean needRefresh ) {
        // true goes through refreshReader, which also invalidates the current cache; false only
        // clears the flag.
        if (needRefresh) {
            refreshReader(true);
        } else {
            this.needRefresh = needRefresh;
        }
    }

    public final int getCurrentFontSize() {
        return dayMode ? getDayFontSize() : getNightFontSize();
    }

    public final int getDayFontSize() {
        return dayFontSize;
    }

    public final int getNightFontSize() {
        return nightFontSize;
    }

    public final int getPageTurningMode() {
        return pageTurningMode;
    }

    /**
     * Opens a new editor on the named private preferences file on each call; nothing is saved
     * until the caller commits.
     */
    public static Editor getEditor( String name ) {
        return ApplicationInit.appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }

    /**
     * The margin getters depend on this mode, so it is stored before syncLayoutConfig converts
     * them; this setter does not refresh the reader.
     */
    public void setPageTurningMode( int pageTurningMode ) {
        Editor editor = getEditor("setting");
        editor.putInt("pageturningMode", pageTurningMode);
        editor.commit();
        this.pageTurningMode = pageTurningMode;

        syncLayoutConfig();
    }

    public final boolean isPageTurnAlwaysTurnNext() {
        return pageTurnAlwaysTurnNext;
    }

    /**
     * Converts the current mode's dp margins to pixels for PageView; unlike syncReaderLayout, it
     * leaves PageView.topMargin unchanged.
     */
    public void syncLayoutConfig() {
        PageView.paddingTopPx = AppUtils.dpToPx(getInstance().getMarginTop());
        PageView.leftMargin = AppUtils.dpToPx(getInstance().getMarginLeft());
        PageView.rightMargin = AppUtils.dpToPx(getInstance().getMarginRight());
        PageView.bottomPadding = AppUtils.dpToPx(getInstance().getMarginBottom());
    }

    public void setPageTurnAlwaysTurnNext( boolean pageTurnAlwaysTurnNext ) {
        Editor editor = getEditor("setting");
        editor.putBoolean("pageTurnAlwaysTurnNext", pageTurnAlwaysTurnNext);
        editor.commit();
        this.pageTurnAlwaysTurnNext = pageTurnAlwaysTurnNext;
    }

    public int getDefaultNoteColor() {
        return defaultNoteColor;
    }

    public void setDefaultNoteColor( int defaultNoteColor ) {
        // An unchanged colour skips the write.
        if (defaultNoteColor != this.defaultNoteColor) {
            Editor editor = getEditor("setting");
            editor.putInt("defaultNoteColor", defaultNoteColor);
            editor.commit();
            this.defaultNoteColor = defaultNoteColor;
        }
    }

    /**
     * Read from the display metrics when the instance is built; static, so every instance shares
     * it.
     */
    public int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Raises needRefresh; when invalidateCache is true, it also calls
     * BookCacheManager.invalidateCurrent.
     */
    public final void refreshReader( boolean invalidateCache ) {
        needRefresh = true;
        if (invalidateCache) {
            BookCacheManager.getInstance().invalidateCurrent();
        }
    }

    public boolean isDayMode(){
        // Derived from pageTurningMode being 0, not from the dayMode field used by the font and
        // spacing getters.
        return getPageTurningMode() == 0;
    }
}
