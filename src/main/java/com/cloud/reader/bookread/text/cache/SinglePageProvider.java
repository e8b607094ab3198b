/*
 * Serves one ChapterFile, already known when the provider is built, as the only page, at
 * chapterIndex. Every index is reported as cached, the last-page flag is set from outside, and
 * bookmarks are loaded by title.
 */
package com.cloud.reader.bookread.text.cache;

import com.cloud.reader.bookread.text.ViewerActivity;
import com.cloud.reader.favorite.FavoriteFragment;

public class SinglePageProvider extends BasePageProvider {

    private boolean lastPage;
    private ChapterFile chapter;
    public SinglePageProvider(ViewerActivity activity, int chapterIndex, ChapterFile chapter) {
        super(activity, chapterIndex);
        this.chapter = chapter;
    }

    @Override
    protected ChapterFile loadPage(int p) {
        ChapterFile chapterFile = null;
        // Only the index that equals chapterIndex returns the chapter; any other index gives null.
        // setChapterIndex changes which index that is.
        if (chapterIndex == p) {
            chapterFile = this.chapter;
        }
        return chapterFile;
    }

    @Override
    protected ChapterFile loadCurrentChapter() {
        return chapter;
    }

    @Override
    public boolean prepare() {
        // The bookmarks are looked up by title, so setTitle must be called before prepare for a
        // non-null title to be used.
        bookmarks = FavoriteFragment.loadBookmarks(title, "");
        return true;
    }

    @Override
    public boolean release() {
        // Nothing is held that needs releasing, and false is returned.
        return false;
    }

    @Override
    public boolean isLastPage() {
        return lastPage;
    }

    @Override
    public boolean isPageCached(int p) {
        return true;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

}
