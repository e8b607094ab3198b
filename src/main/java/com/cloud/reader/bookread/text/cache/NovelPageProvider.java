/*
 * Serves the chapters of an online novel one index at a time through the shared ChapterPageLoader
 * instance. prepare must run first: it obtains or creates the loader, fetches the current chapter,
 * fills the chapter titles, caches the chapter and queries its bookmarks. After that, loadPage
 * serves chapters from a small SparseArray keyed by chapter index and asks the loader on a miss.
 * isPageCached, isLastPage and buildReadRequest dereference novelZone, so they rely on prepare or
 * ensureZone having run.
 */
package com.cloud.reader.bookread.text.cache;

import android.util.SparseArray;

import com.cloud.textreader.storage.CharsetTextReader;
import com.cloud.reader.bookread.bookinfo.BookArchive;
import com.cloud.reader.bookread.bookinfo.BookRecord;
import com.cloud.reader.bookread.text.ViewerActivity;
import com.cloud.reader.data.ChapterInfo2;
import com.cloud.reader.common.UrlUtils;
import com.cloud.reader.favorite.FavoriteFragment;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.bookcache.BookCacheUtil;
import com.cloud.reader.zone.ndaction.BaseNdAction.ActionRequest;
import com.cloud.reader.zone.novelzone.ChapterCache;
import com.cloud.reader.zone.novelzone.ChapterItem;
import com.cloud.reader.zone.novelzone.ChapterPageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class NovelPageProvider extends BasePageProvider {

    protected String bookId;
    protected String bookUrl;
    protected String siteType;
    protected int sourceType = 0;
    protected ChapterPageLoader novelZone;
    /**
     * Holds at most six chapters, because trimPageCache removes one entry whenever more than five
     * are held before a new one is added.
     */
    protected SparseArray<ChapterFile> pageCache;

    public NovelPageProvider(ViewerActivity activity, String url, String bookId,
            String siteType, int sourceType, int chapterIndex) {
        super(activity, chapterIndex);
        this.bookUrl = url;
        this.bookId = bookId;
        this.sourceType = sourceType;
        this.siteType = siteType;
        this.pageCache = new SparseArray<ChapterFile>();
    }

    @Override
    protected ChapterFile loadCurrentChapter() {
        return loadPage(chapterIndex);
    }

    @Override
    protected ChapterFile loadPage(int p) {
        ChapterFile chapter = null;
        if (this.pageCache.get(p) != null) {
            chapter = this.pageCache.get(p);
        } else {
            // Only a page whose status is 6 is cached and returned; anything else yields null and is
            // retried on the next call.
            ChapterInfo2 page = this.novelZone.loadChapter(this.activity,
                    activity, p, false, sourceType, true, true, false, true,
                    false);
            if (page != null && page.getStatus() == 6) {
                trimPageCache();
                cacheChapter(p, page);
                chapter = pageCache.get(p);
            }
        }
        return chapter;
    }

    private void trimPageCache() {
        // SparseArray keeps its keys sorted, so keyAt(0) is the lowest chapter index, not the
        // oldest entry. For example, with keys 3 to 8, loading 9 drops 3, and loading 2 also drops
        // 3 before adding 2.
        if (pageCache.size() > 5) {
            pageCache.remove(pageCache.keyAt(0));
        }
    }

    private void cacheChapter(int p, ChapterInfo2 page) {
        // The chapter's path and url are both the downloaded file's path.
        String url = page.getFilePath();
        ChapterFile chapter = new ChapterFile();
        chapter.setPath(url);
        chapter.setTitle(page.getChapterName());
        chapter.setUrl(url);
        chapter.setIndex(p);
        // The last path segment after '/' is trimmed and passed through AppUtils.trimLeadingBlank4
        // and normalizeText. The display name keeps the extension, while fileName drops a ".txt"
        // or ".zip" ending regardless of case. For example, a segment "0012.TXT" becomes the file
        // name "0012".
        String fileName = AppUtils
                .trimLeadingBlank4(url.substring(url.lastIndexOf('/') + 1)
                        .trim());
        fileName = AppUtils.normalizeText(fileName);
        chapter.setDisplayName(fileName);
        if (fileName.lastIndexOf('.') != -1
                && (fileName.toLowerCase(Locale.getDefault()).endsWith(".txt") || fileName
                        .toLowerCase(Locale.getDefault()).endsWith(".zip"))) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        chapter.setFileName(fileName);
        // append is cheapest when p is larger than every key present. Otherwise SparseArray
        // inserts it in sorted order like put.
        pageCache.append(p, chapter);
    }

    @Override
    public boolean prepare() {
        // The fetch below only happens while novelZone is null. A later prepare skips it and
        // leaves loaded false.
        loaded = false;
        if (novelZone == null) {
            ChapterInfo2 page = this.fetchChapter(true, false, true, true,
                    false);
            loadChapterTitles();

            if (page != null) {
                // Only a complete chapter moves chapterIndex to the loader's index and marks the
                // provider loaded. An incomplete one is still cached under the old index.
                if (page.isComplete()) {
                    this.chapterIndex = page.getChapterIndex();
                    loaded = true;
                }
                cacheChapter(chapterIndex, page);
                // Gives the cached chapter a fresh reader at offset 0 on the fetched file.
                pageCache.get(chapterIndex).setReader(
                        new CharsetTextReader(page.getFilePath(), 0));
            }
        }
        // getCurrentPage goes through loadPage, so on a cache miss each of the two calls here can
        // ask the loader again.
        if (this.getCurrentPage() != null)
            bookmarks = FavoriteFragment.queryBookmarks(this.title, this.bookId,
                    this.bookUrl, this.chapterIndex, this.getCurrentPage()
                            .getUrl());
        return true;
    }

    private void loadChapterTitles() {
        if (chapterTitles == null)
            chapterTitles = new ArrayList<String>();
        if (this.novelZone != null) {
            ChapterItem[] chapters = this.novelZone.getPages();
            if (chapters != null && chapters.length > 0) {
                // The titles are replaced only when the loader returns a non-empty list. Otherwise
                // the earlier titles stay.
                chapterTitles.clear();

                for (ChapterItem item : chapters) {
                    chapterTitles.add(item.getChapterName());
                }
            }
        }
    }

    protected ChapterInfo2 fetchChapter(boolean isNeedAd, boolean isNight,
            boolean isPlay, boolean isEvoked, boolean isBack) {

        // The loader must exist and match bookId before loadChapter is called on it.
        ensureZone();
        ChapterInfo2 page = novelZone.loadChapter(this.activity, this.activity,
                chapterIndex, false, sourceType, isNeedAd, isNight, isPlay,
                isEvoked, isBack);
        // The book record is saved only when paging is enabled. At this point that means the
        // loader reports isCompleted, since novelZone is already set.
        if (isPagingEnabled())
            BookCacheUtil.saveBook(buildReadRequest(), true);
        return page;
    }

    public BookRecord buildReadRequest() {
        // The record has a null name, is not marked as added, uses today's start in seconds, and
        // takes its ids and total chapter count from the loader.
        boolean isAdded = false;
        String bookName = null;
        return new BookRecord(bookName, novelZone.getBookId(),
                novelZone.getSiteId(), 5,
                BookArchive.getTodayStartSeconds(), bookUrl, isAdded,
                novelZone.getTotalCount(), 0, "");
    }

    @Override
    public boolean isPagingEnabled() {
        // With no loader yet, paging counts as enabled.
        return novelZone == null || novelZone.isCompleted();
    }

    @Override
    public boolean release() {
        // This clears the shared loader instance. This provider's novelZone field still refers to
        // the old loader afterwards.
        ChapterPageLoader.clearInstance();
        return true;
    }

    @Override
    public boolean isPageCached(int p) {
        // A chapter counts as cached if it is in memory or if ChapterCache holds the loader's item
        // for that index.
        return pageCache.get(p) != null
                || ChapterCache.exists(novelZone.getPageAt(p));
    }

    @Override
    public boolean isLastPage() {
        // The last chapter is the one at index total minus one. For example, with 10 chapters that
        // is index 9.
        return chapterIndex == novelZone.getTotalCount() - 1;
    }

    @Override
    public boolean isScrollMode() {
        return !LoaderFacade.isPagingSupported(siteType);
    }

    /**
     * For a "name(args)" form with '(' after position 0, only the text in the parentheses is
     * cleaned by removeCommonParams and rewrapped as name('args'). Without '(' past the start, the
     * whole url is cleaned. If there is no ')' after '(', the url is returned unchanged. A null or
     * empty url gives "".
     */
    protected String buildZoneUrl(String url) {

        if (url == null || url.equals("")) {
            return "";
        } else {
            int ii = url.indexOf('(');

            if (ii > 0) {
                int ll = url.lastIndexOf(')');
                if (ll > ii) {
                    url = url.substring(0, ii).trim() + "('"
                            + UrlUtils.removeCommonParams(url.substring(ii + 1, ll).trim())
                            + "')";
                }
            } else {
                url = UrlUtils.removeCommonParams(url);
            }
        }
        return url;
    }

    protected void ensureZone() {
        // The shared loader is reused when it exists. If none exists, one is created from the book
        // URL. In either case it is replaced when its book id is null or differs from bookId, and
        // each new loader starts at chapterIndex.
        this.novelZone = ChapterPageLoader.getInstance();
        if (novelZone == null) {
            final String url = bookUrl;
            String bookName = AppUtils.getBookName(buildZoneUrl(bookUrl));
            ActionRequest req = ActionRequest.parse(bookUrl);
            this.novelZone = ChapterPageLoader.create(bookId, req.getUrl(),
                    siteType, bookName);
            this.novelZone.setCurrentIndex(this.chapterIndex);
        }
        final String id = this.novelZone.getBookId();
        boolean needCreate = id == null || !id.equals(bookId);
        if (needCreate) {
            final String bookName = AppUtils.getBookName(buildZoneUrl(bookUrl));
            final ActionRequest req = ActionRequest.parse(bookUrl);
            this.novelZone = ChapterPageLoader.create(this.bookId,
                    req == null ? "" : req.getUrl(), siteType, bookName);
            this.novelZone.setCurrentIndex(this.chapterIndex);
        }
    }
}
