/*
 * Callback contract between reading settings and the reader view. It covers refreshing and page
 * navigation, progress queries, orientation and full screen, and lifecycle hooks. ChangeType says
 * which kind of setting changed.
 */
package com.cloud.reader.bookread.text.layout;

public interface ReadSettingListener {
    /**
     * Passed to onChangeType so a listener can tell font size, font, line spacing and color scheme
     * changes apart from everything else.
     */
    enum ChangeType {
        textSizeChange,
        fontTypeChange,
        lineSpaceChange,
        schemeChange,
        otherChange
    }

    void onRefresh();

    void onChangeType(ChangeType type);

    void setFullScreen(boolean isFullScreen);

    boolean jumpToProgress(float progress);

    boolean canTurnPage();

    boolean isAnimating();

    float getProgressPercent();

    boolean isScrolling();

    boolean isLandscape();

    void sharePage();

    void onPause2();

    void onDetach();

    void onSizeChanged();


    int getPageCount();

    void setColorEditing(boolean editing);

    void download();

    void previousChapter();

    void nextChapter();

}
