/*
 * Lays out the text of chapter files into PageLayout pages and decorates them with note highlights
 * and keyword highlights. buildPage moves forward: it continues the reference page's last
 * paragraph through createLine, or begins the next chapter with a measured title, then reads
 * paragraphs with TextLine.create until the page height is reached. buildPrevPage moves backward:
 * prependPrevLines gathers earlier paragraphs by seeking the reader before each paragraph start,
 * trimLines hides what does not fit, and at a chapter start the work is handed to buildPage. init
 * must run before either build, and both builds share the charOffset and cachedHeight fields.
 */
package com.cloud.reader.bookread.text.layout.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.text.layout.PageView;
import com.cloud.reader.bookread.text.layout.ReadInfoBar;
import com.cloud.reader.bookread.text.layout.TextConstants;
import com.cloud.reader.bookread.text.cache.ChapterFile;
import com.cloud.reader.bookread.text.cache.PageProvider;
import com.cloud.reader.bookread.text.layout2.PageCache;
import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.bookread.text.layout2.TextPage;
import com.cloud.reader.bookread.text.readfile.TextLine;
import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.util.AppUtils;
import com.cloud.logging.Logger;
import com.cloud.textreader.storage.CharsetTextReader;
import com.cloud.textreader.storage.TextReader;
import com.toutiao.reader.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Builds pages forward and backward; only the two build methods are synchronized, so the
 * decoration methods share fields without a lock.
 */
public class PageBuilder implements HighlightProvider {

    /**
     * Search term; when it is non-empty, decorate highlights every occurrence on the page,
     * overlapping ones included.
     */
    private String keyword;

    private PageProvider pageProvider;
    private int pageHeight;
    /**
     * Character offset passed from one TextLine.create call to the next; each build resets it to
     * 0, forward reading sets it to a line's start offset and backward reading to its end offset.
     */
    private int charOffset;
    private Paint paint;
    private int viewWidth;
    private int fontSizePx;
    private PageCache pageCache;
    private TextConstants constants = null;
    private ReadSettings settings;
    /**
     * Title bottom stored by measureTitle; titleHeight reuses it once it is positive, and -1 means
     * no title has been measured yet.
     */
    private float cachedHeight = -1;
    /**
     * Set only by init; until then both builds log an error and return null.
     */
    private boolean initialized = false;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Must be called before any build; it stores the layout inputs and computes the pixel font
     * size from the current settings.
     */
    public void init(PageCache pageCache, TextConstants constants, Paint paint, int pageHeight, PageProvider pageProvider, int viewWidth) {
        this.settings = ReadSettings.getInstance();
        // Pixel font size is scaledDensity times (font size + 12), rounded by adding 0.5 before
        // truncating: scaledDensity 2.0 and font size 30 give 84.5, so 84.
        this.fontSizePx = Float.valueOf(ApplicationInit.appContext.getResources().getDisplayMetrics().scaledDensity * (this.settings.getCurrentFontSize() + 12) + 0.5F).intValue();
        this.pageCache = pageCache;
        this.constants = constants;
        this.paint = paint;
        this.pageHeight = pageHeight;
        this.pageProvider = pageProvider;
        this.viewWidth = viewWidth;
        initialized = true;
    }

    private boolean isInitialized() {
        if (initialized)
            return true;

        Logger.error("init has not completed");

        return false;
    }

    /**
     * A reader whose position is on or past its last byte (position 99 with length 100) is seeked
     * back to 0, so a new page does not start at the end; failures are only logged.
     */
    private void rewindIfAtEnd(TextReader textReader) {
        try {
            if (textReader != null && (textReader.getPosition() + 1L) >= textReader.getLength())
                textReader.seek(0L, true);
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    /**
     * Returns the next page after referencePage, or the first page of chapter pageIndex from
     * offset when there is no reference. It returns null when init has not run, when the reader is
     * missing, when the next chapter is not cached, or when reading fails.
     */
    public synchronized PageLayout buildPage(Context context, int pageHeight, int pageIndex, PageLayout referencePage, int offset) {
        PageLayout result = null;
        if (!isInitialized())
            return result;

        // Each build starts counting characters from 0; createLine or the loop below replace it
        // from the paragraph being continued.
        this.charOffset = 0;
        if (referencePage != null && referencePage.isRendered()) {
            // the reference page is complete, so continue with the next chapter from its start
            PageProvider provider = this.pageProvider;
            pageIndex = pageIndex + 1;
            // An uncached next chapter yields null instead of reading it here.
            if (!provider.isPageCached(pageIndex))
                return result;

            TextReader nextReader = getReader(pageIndex);
            if (nextReader == null)
                return result;

            // Clearing offset and referencePage makes the code below treat this as a fresh chapter
            // start, so the title is measured.
            seekStart(nextReader);
            offset = 0;
            referencePage = null;
        }

        TextReader textReader = getReader(pageIndex);
        if (textReader == null)
            return result;

        rewindIfAtEnd(textReader);
        // createLine returns the partly shown paragraph to continue, a copy of a special line, or
        // null when reading should start with a fresh paragraph.
        TextLine textLine = createLine(textReader, referencePage, offset);
        // obtainPage may hand back the page that buildPrevPage stored in the cache, already reset.
        PageLayout pageLayout = obtainPage(pageHeight);
        // While true, the first pass uses the line from createLine; measuring a title sets it
        // false, so the first pass reads a new paragraph instead.
        boolean initialTitle = true;
        pageLayout.setPageIndex(pageIndex);
        pageLayout.setRenderText(this.pageProvider.getPage(pageIndex).getFileName());
        // Layout y begins one font height down when no title is placed.
        float initialY = fontSizePx;

        try {
            long length = textReader.getLength();
            pageLayout.setTime(length);

            // A title is drawn only at a fresh chapter start: no reference page, reader pointer
            // and offset both at most 3, and a non-empty current file name.
            if (referencePage == null && textReader.getPointer() <= 3L && offset <= 3 && hasCurrentFile()) {
                initialY = measureTitle(pageLayout, pageIndex);
                initialTitle = false;
            }
        } catch (Exception e) {
            // A failure while reading the length or measuring the title clears the page and
            // returns null.
            recyclePage(pageLayout);
            return result;
        }

        try {
            while (true) {
                // A new paragraph is read on every pass after the first, or on the first pass when
                // no continuation line exists.
                if (!initialTitle || textLine == null) {
                    textLine = TextLine.create(textReader, this.constants, this.settings, textReader.getPath(), currentChapterPath(), this.charOffset, -1L);
                }

                if (textLine != null && textLine.getLineCount() != 0) {
                    this.charOffset = textLine.getStartCharOffset();
                }

                // A null line means the reader has no more text, so the page is flagged, decorated
                // and returned at once without the end-of-chapter check below.
                if (textLine == null) {
                    pageLayout.setRenderEnabled(true);
                    decorate(pageLayout, ((CharsetTextReader) textReader).getCharset());
                    checkPageFit(context, pageLayout, this.pageHeight, (int) initialY, true);
                    return pageLayout;
                }

                if (initialTitle) {
                    pageLayout.setFirstPara(initialTitle);
                }

                // layoutParagraph places the paragraph's lines starting at y and returns the y
                // reached, which drives the height check.
                initialY = pageLayout.layoutParagraph(textLine, initialY, this.paint, initialTitle);
                pageLayout.addParagraph(textLine);
                // Scroll mode keeps a 2 px margin below the content.
                int maxY = isScrollMode() ? this.pageHeight - 2 : this.pageHeight;

                // stop when the page is full or the paragraph continues on the next page
                if (initialY >= maxY || (textLine.getBeginIndex() != textLine.getLastIndex() && textLine.getLastIndex() != -1)) {
                    break;
                }

                initialTitle = false;
            }

            // When the last paragraph is shown to its end (last index -1) and ends on the reader's
            // last byte, the page is flagged through setRenderEnabled.
            if (textLine.getLastIndex() == -1 && textLine.getEndPosition() + 1L >= textReader.getLength()) {
                pageLayout.setRenderEnabled(true);
            }
        } catch (Exception e) {
            recyclePage(pageLayout);
            Logger.error(e);
            return result;
        }

        // An empty page has its paragraphs cleared but is still decorated and returned.
        if (pageLayout != null && (pageLayout.getParagraphs() == null || pageLayout.getParagraphs().size() == 0))
            recyclePage(pageLayout);

        decorate(pageLayout, ((CharsetTextReader) textReader).getCharset());
        return pageLayout;
    }

    /**
     * Builds the page that precedes referencePage; offset serves as the extra spacing between
     * lines, so one line is fontSizePx + offset high. It returns null when there is no reference
     * page, no earlier text, or a read error.
     */
    public synchronized PageLayout buildPrevPage(Context context, int pageHeight, int offset, PageLayout referencePage) {
        PageLayout result = null;
        if (referencePage == null || !isInitialized())
            return result;

        boolean initialTitle = true;
        float initialY = -offset;
        // Height still available for content; it shrinks below when a title does not fit.
        float cachedHeigth = this.pageHeight;
        int pageIndex;
        // A reference page that opens a chapter means the previous page lies in the previous
        // chapter.
        if (isStartOfChapter(referencePage))
            pageIndex = referencePage.getPageIndex() - 1;
        else
            pageIndex = referencePage.getPageIndex();

        ChapterFile chapterFile = pageProvider.getPage(pageIndex);
        if (pageIndex >= 0 && chapterFile != null) {
            PageLayout page = obtainPage(pageHeight);
            page.setPageIndex(pageIndex);
            page.setRenderText(chapterFile.getFileName());
            LinkedList<TextLine> linkedList = new LinkedList<>();

            // prependPrevLines fills the list with the paragraphs before the reference page, in
            // reading order, and returns their combined height.
            float y = prependPrevLines(linkedList, offset, referencePage);
            page.setTime(chapterFile.getLength());
            // With nothing gathered the method returns null, and the page obtained above is not
            // handed back.
            if (linkedList.size() == 0)
                return result;

            initialY = fontSizePx;
            float titleOffset;
            // The gathered text reaches byte 0 of the chapter and fits the height, so this page is
            // the chapter's first page.
            if (linkedList.getFirst().getStartPosition() == 0L && y < cachedHeigth) {
                if (!isScrollMode() || !hasCurrentFile()) {
                    // the chapter start is reached: rebuild its first page from the top
                    pageCache.setCache(page);
                    try {
                        getReader(pageIndex).seek(0L, true);
                    } catch (IOException e) {
                        Logger.error(e);
                        return result;
                    }

                    // buildPage lays the chapter out from the top with its title, so the first
                    // page matches what forward paging produces.
                    page = buildPage(context, pageHeight, pageIndex, null, 0);
                    if (page != null)
                        page.setDrawn(true);

                    return page;
                }

                // In scroll mode the title is stacked above the gathered text, so its height plus
                // the info bar title height is reserved.
                titleOffset = titleHeight(pageIndex) + ReadInfoBar.getInstance().getTitleHeight();
                // When the title does not fit the space left it is dropped and the page is
                // shortened to the content; with a height of 1000, y of 900 and a title of 150,
                // the 100 px left is too little.
                if (titleOffset > cachedHeigth - y) {
                    page.setPageHeight((int) y + 1 - (fontSizePx + offset));
                    titleOffset = 0.0F;
                    cachedHeigth = y - 1.0F;
                } else {
                    initialY = measureTitle(page, pageIndex);
                }
            } else {
                titleOffset = 0.0F;
            }

            // trimLines hides the lines that overflow at the top; in paged mode, when a leading
            // title paragraph is dropped, it returns the height that paragraph took.
            float initialTopY = initialY + trimLines(page, offset, linkedList, y, cachedHeigth);

            // Text shorter than the page makes the page only as tall as the text plus any title.
            if (fontSizePx + offset + y < cachedHeigth && !linkedList.isEmpty()) {
                page.setPageHeight((int) y + 1 + (int) titleOffset);
            }

            Iterator<TextLine> iterator = linkedList.iterator();

            while (iterator.hasNext()) {
                TextLine textLine = iterator.next();
                page.setFirstPara(initialTitle);
                initialTitle = false;
                // Every gathered paragraph is laid out in order, each starting at the y where the
                // previous one ended.
                initialTopY = page.layoutParagraph(textLine, initialTopY, this.paint, true);
                page.addParagraph(textLine);
            }

            result = page;
            // Decoration uses the charset of the chapter whose text was gathered.
            decorate(result, ((CharsetTextReader) chapterFile.getReader()).getCharset());
        }

        return result;
    }

    /**
     * Note highlights are added first because addNoteSelections clears the page's selections;
     * keyword highlights follow.
     */
    public void decorate(PageLayout page, int charsetCode) {
        addNoteSelections(page, charsetCode);
        addKeywordHighlights(page);

        finishDecorate(page);
    }

    /**
     * True for a null or empty page, or when the first paragraph starts within the first 3 bytes
     * and is shown from its first line.
     */
    public boolean isStartOfChapter(PageLayout page) {
        return (page == null || page.getParagraphs() == null || page.getParagraphs().size() == 0) || ((page.getParagraphs().getFirst().getStartPosition() <= 3L) && (page.getParagraphs().getFirst().getBeginIndex() == 0));
    }

    private float prependLines(LinkedList<TextLine> lines, int lineSpace, PageLayout page) {
        TextLine firstLine = page.getParagraphs().getFirst();
        float height = 0.0F;
        if ((firstLine != null) && (!isStartOfChapter(page))) {
            // in paged mode one line of the previous page is repeated at the top
            boolean keepLine = !isScrollMode() && this.settings.keepOneLine && !firstLine.isTitleLine()
                    && page.getFirstLineTop() < PageView.paddingTopPx + 0.1;
            if (keepLine || firstLine.getBeginIndex() != 0 || firstLine.isSpecial()) {
                if (firstLine.isSpecial())
                    height = 0.0F + firstLine.getSpecialHeight();
                else if (keepLine)
                    height = 0.0F + (firstLine.getBeginIndex() + 1) * (fontSizePx + lineSpace);
                else
                    height = 0.0F + firstLine.getBeginIndex() * (fontSizePx + lineSpace);
                // The copy, not the reference page's paragraph, gets begin index 0.
                TextLine copy = new TextLine(firstLine);
                lines.addFirst(copy);
                copy.setBeginIndex(0);
            }
            // Backward reading continues from this paragraph's end character offset.
            if (firstLine.getLineCount() != 0)
                this.charOffset = firstLine.getEndCharOffset();
        }
        return height;
    }

    /**
     * Walks backward from the reference page's first paragraph, or from the previous chapter's
     * last byte, reading one paragraph per pass and adding it at the list head. It stops when one
     * more line would exceed pageHeight, when byte 0 is reached, or when a paragraph repeats. It
     * returns the height collected, starting from -offset plus the top padding and the title bar.
     */
    private float prependPrevLines(LinkedList<TextLine> lines, int offset, PageLayout page) {
        float paragraphsSpace = 0.0F;
        TextReader textReader = getReader(isStartOfChapter(page) ? page.getPageIndex() - 1 : page.getPageIndex());
        if (textReader != null && page != null && page.getParagraphs().size() != 0) {

            try {
                this.charOffset = 0;
                paragraphsSpace = -offset + prependLines(lines, offset, page);
                if (!isScrollMode()) {
                    paragraphsSpace += PageView.paddingTopPx;
                }
                if (settings.isChapterNameControl()) {
                    paragraphsSpace += ReadInfoBar.getInstance().getTitleHeight();
                }
                long chapterEndPosition;
                if (isStartOfChapter(page)) {
                    // A reference page that opens a chapter means reading starts at the previous
                    // chapter's last byte.
                    chapterEndPosition = textReader.getLength() - 1L;
                } else {
                    chapterEndPosition = page.getParagraphs().getFirst().getStartPosition();
                }
                boolean atStart = false;
                float paragraphDistance = ReadSettings.getInstance().getParagraphDistancePx();
                // One line plus the paragraph gap must still fit below pageHeight before another
                // paragraph is read.
                while ((fontSizePx + offset) + paragraphsSpace + paragraphDistance < pageHeight && !atStart && chapterEndPosition != 0L) {
                    // After seeking to the bound, syncPosition is called until the pointer falls
                    // below it, so the reader sits in the paragraph that ends there.
                    textReader.seek(chapterEndPosition, true);
                    textReader.syncPosition();
                    while (textReader.getPointer() >= chapterEndPosition) {
                        textReader.syncPosition();
                    }
                    // Reading the paragraph at byte 0 ends the walk after this pass.
                    atStart = textReader.getPointer() == 0L;
                    TextLine textLine = TextLine.create(textReader, this.constants, this.settings, textReader.getPath(), currentChapterPath(), this.charOffset, chapterEndPosition);
                    if (textLine != null) {
                        if (textLine.getLineCount() != 0) {
                            this.charOffset = textLine.getEndCharOffset();
                        }
                        // A paragraph ending where the list head ends is the copy added by
                        // prependLines, so the walk stops rather than add it twice.
                        if (lines.size() != 0 && textLine.getEndPosition() == lines.getFirst().getEndPosition()) {
                            return paragraphsSpace;
                        }
                        paragraphsSpace = lineOffset(textReader, textLine, fontSizePx + offset, paragraphDistance, false) + paragraphsSpace;
                        lines.addFirst(textLine);
                        // The next pass reads the paragraph that ends where this one starts.
                        chapterEndPosition = textLine.getStartPosition();
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
                lines.clear();
                paragraphsSpace = 0;
            }
        }

        return paragraphsSpace;
    }

    /**
     * Height a paragraph adds: its line count times lineHeight plus the paragraph gap, or 0 when
     * it has no lines. Five lines of 50 px with a 20 px gap give 270. A non-zero count from
     * measureLines is used as is and marks the line dirty.
     */
    private float lineOffset(TextReader textReader, TextLine textLine, int lineHeight, float paragraphDistance, boolean fromBegin) {
        int lineOffset = textLine.measureLines(fontSizePx, textReader.getPath());
        if (lineOffset != 0) {
            textLine.setDirty(true);
        } else {
            textLine.getLineCount();
            if (fromBegin) {
                lineOffset = textLine.getBeginIndex();
            } else {
                lineOffset = textLine.getLineCount();
            }
        }
        return lineOffset != 0 ? lineOffset * lineHeight + paragraphDistance : 0.0F;
    }

    /**
     * Makes the gathered text fit into tolerance px. A plain first paragraph has its top lines
     * hidden; a title paragraph is dropped in favour of the next one, or, when it is the only one,
     * the page height is set to tolerance.
     */
    private float trimLines(PageLayout page, int offset, LinkedList<TextLine> lines, float paragraphsLen, float tolerance) {
        if (paragraphsLen < tolerance) {
            return 0.0F;
        }
        if (lines.isEmpty()) {
            return 0.0F;
        }
        TextLine firstLine = lines.getFirst();
        if (firstLine == null) {
            return 0.0F;
        }
        if (!firstLine.isTitleLine()) {
            // skip the lines that do not fit above the page
            int hiddenLines = (int) ((paragraphsLen - tolerance) / (fontSizePx + offset));
            if ((paragraphsLen - tolerance) % (fontSizePx + offset) != 0)
                hiddenLines++;
            lines.getFirst().setBeginIndex(hiddenLines);
            return 0.0F;
        }
        // Removing the title means the next paragraph is shown from its first line; in paged mode
        // the title's height is returned so the text below moves down by it.
        if (lines.size() > 1) {
            int lineCount = lines.getFirst().getLineCount();
            lines.removeFirst();
            lines.getFirst().setBeginIndex(0);
            if (!isScrollMode()) {
                if (lineCount <= 0) {
                    return 0.0F;
                }
                return lineCount * (fontSizePx + offset);
            }
            return 0.0F;
        } else {
            page.setPageHeight((int) tolerance);
        }
        return 0.0F;
    }

    /**
     * Lays out the chapter's file name as a title at the scaled font size and returns the y where
     * body text starts. On the way it stores the title bottom in cachedHeight and in the info bar;
     * without a file name or on failure it returns fontSizePx.
     */
    public float measureTitle(PageLayout page, int pageIndex) {
        int extraTop = 0;
        try {
            if ((hasCurrentFile()) && (page != null)) {
                ChapterFile chapterFile = pageProvider.getPage(pageIndex);
                if (chapterFile != null) {
                    page.setFirstPara(true);
                    float scale = getScale();
                    page.setFirstLineTop(0.1F);
                    // The title's first baseline sits 1.4 title font heights down, plus 10 dp in
                    // scroll mode.
                    float initialY = fontSizePx * scale * 1.4F + (settings.getPageTurningMode() == 0 ? AppUtils.dpToPx(10.0F) : extraTop);
                    // A separate Paint sized for the title leaves the body paint's text size
                    // unchanged; the info bar receives it too.
                    Paint titlePaint = new Paint(paint);
                    titlePaint.setTextSize((int) (fontSizePx * scale));
                    ReadInfoBar.getInstance().setTextPaint(titlePaint);
                    TextConstants constants = new TextConstants(titlePaint, viewWidth, settings.getCurrentHSpace());
                    TextLine titleLine = TextLine.create(new StringBuffer(chapterFile.getFileName()), constants, this.settings, chapterFile.getReader().getPath(), chapterFile.getPath(), 0, -1L);
                    // The title bottom minus the info bar title height and a small part of the
                    // title font height is kept for later pages and the info bar.
                    cachedHeight = page.layoutParagraphDefault(titleLine, initialY, titlePaint) - ReadInfoBar.getInstance().getTitleHeight() - fontSizePx * scale * 0.100000024F;
                    ReadInfoBar.getInstance().setContentOffset(cachedHeight);
                    return cachedHeight + fontSizePx + ReadInfoBar.getInstance().getTitleHeight();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return fontSizePx;
    }

    /**
     * Returns the measured title height when one exists; otherwise it estimates the height without
     * layout. With fontSizePx 40, scale 1.5, one title line, vertical spacing 10, top padding 20
     * and paged mode, the estimate is 20 + 24 + 70 + 54 = 168.
     */
    private float titleHeight(int pageIndex) {
        float result;
        if (this.cachedHeight > 0.0F) {
            result = this.cachedHeight;
        } else {
            if (hasCurrentFile()) {
                ChapterFile chapterFile = this.pageProvider.getPage(pageIndex);
                if (chapterFile != null) {
                    try {
                        float scale = getScale();
                        Paint titlePaint = new Paint(this.paint);
                        titlePaint.setTextSize((int) (fontSizePx * scale));
                        TextConstants constants = new TextConstants(titlePaint, this.viewWidth, this.settings.getCurrentHSpace());
                        TextLine titleLine = TextLine.create(new StringBuffer(chapterFile.getFileName()), constants, this.settings, chapterFile.getReader().getPath(), chapterFile.getPath(), 0, -1L);
                        int paddingTop = PageView.paddingTopPx;
                        return (this.settings.getPageTurningMode() == 0 ? AppUtils.dpToPx(10.0F) : 0) + paddingTop + fontSizePx * scale * 0.4F
                                + titleLine.getLineCount() * (fontSizePx * scale + this.settings.getCurrentVSpace()) + fontSizePx * scale * 0.9F;
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
            result = 0.0F;
        }
        return result;
    }

    public float getScale() {
        // The 1.5 scale holds while 1.5 × (font size + 12) stays at or under 60, that is up to
        // font size 28.
        float scale = 1.5F;
        if (1.5D * (this.settings.getCurrentFontSize() + 12) > 60.0D) {
            // The quotient is taken in float, so the title stays near 60 sp. With scaledDensity
            // 2.0 and font size 30, 120 / 84 gives a scale of about 1.43.
            scale = Float.valueOf(0.5F + ApplicationInit.appContext.getResources().getDisplayMetrics().scaledDensity * 60.0F).intValue() / (float) fontSizePx;
        }
        return scale;
    }

    private boolean hasCurrentFile() {
        return !TextUtils.isEmpty(this.pageProvider.getCurrentPage().getFileName());
    }

    /**
     * Prepares the first line of a forward page from the reference page's last paragraph, or from
     * startLine when there is no reference. Returning null makes buildPage start with a newly read
     * paragraph.
     */
    private TextLine createLine(TextReader textReader, PageLayout page, int startLine) {
        TextLine result = null;
        int firstLineIndex = -1;
        try {
            TextLine textLine;
            if (page != null) {
                TextLine lastLine = page.getParagraphs().getLast();
                // A finished title paragraph is not continued; reading begins with the paragraph
                // after it.
                if ((lastLine.isTitleLine()) && (!lastLine.isSpecial())) {
                    return result;
                }
                if (lastLine.isSpecial()) {
                    return new TextLine(lastLine);
                }
                if ((lastLine != null) && (lastLine.getLineCount() != 0)) {
                    this.charOffset = lastLine.getStartCharOffset();
                }
                // Scroll mode resumes at the first hidden line; in paged mode with keepOneLine, a
                // last visible line of 5 is moved back to 4 so one line repeats.
                if (this.settings.getPageTurningMode() == 0) {
                    firstLineIndex = lastLine.getLastIndex();
                } else if (lastLine.getLastIndex() != -1) {
                    firstLineIndex = lastLine.getLastIndex();
                    if (this.settings.isKeepOneLine() && firstLineIndex > 0 && !lastLine.isTitleLine()) {
                        firstLineIndex--;
                    }
                } else if (this.settings.isKeepOneLine() && !lastLine.isTitleLine()) {
                    // A complete paragraph in paged mode with keepOneLine repeats only its last
                    // line on the next page.
                    firstLineIndex = lastLine.getLineCount() - 1;
                }
                if (firstLineIndex >= 0) {
                    textLine = new TextLine(lastLine);
                    textLine.setBeginIndex(firstLineIndex);
                } else {
                    textLine = null;
                }
                // The reader is moved past the last paragraph so the next read returns the
                // paragraph after it.
                textReader.seek(lastLine.getEndPosition(), true);
            } else if (startLine != 0) {
                // With no reference page, a non-zero startLine reads the first paragraph and
                // starts it at that line.
                textLine = TextLine.create(textReader, this.constants, this.settings, textReader.getPath(), currentChapterPath(), this.charOffset, -1L);
                textLine.setStartLine(startLine);
            } else {
                textLine = null;
            }
            result = textLine;
        } catch (Exception e) {
            // a line that cannot be prepared is left out
        }
        return result;
    }

    private boolean isScrollMode() {
        return this.settings.getPageTurningMode() == 0;
    }

    private void seekStart(TextReader textReader) {
        if (textReader != null) {
            try {
                textReader.seek(0L, true);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    private TextReader getReader(int pageIndex) {
        TextReader textReader = null;

        if (this.pageProvider != null) {
            ChapterFile chapterFile = this.pageProvider.getPage(pageIndex);
            TextReader chapterReader;
            if (chapterFile != null) {
                chapterReader = chapterFile.getReader();

                try {
                    chapterFile.readContent();
                } catch (IOException e) {
                    Logger.error(e);
                    return textReader;
                }
            } else {
                chapterReader = null;
            }
            textReader = chapterReader;
        }

        return textReader;
    }

    /**
     * Reuses the page held by the cache and empties the cache slot, so the page is not handed out
     * twice; otherwise a new page is created.
     */
    private PageLayout obtainPage(int height) {
        PageLayout page = this.pageCache.getCurrentPage();
        if (page != null) {
            page.reset();
            this.pageCache.setCache((PageLayout) null);
        } else {
            page = new PageLayout(this.viewWidth, height, this.pageHeight);
        }
        page.reset();
        return page;
    }

    private String currentChapterPath() {
        return this.pageProvider.getPage(this.pageProvider.getChapterIndex()).getPath();
    }

    /**
     * Only the paragraphs are cleared; callers may still decorate and return the page object.
     */
    private void recyclePage(PageLayout page) {
        if (page != null)
            page.clearParagraphs();
    }

    public boolean checkPageFit(Context context, PageLayout page, int maxHeight, int contentY, boolean lastPage) {
        if (this.settings.getPageTurningMode() == 1 && pageProvider.isLastPage() && page.getContentWidth() < page.getContentHeight()) {
            // nothing is adjusted for the last page
        }
        return false;
    }

    private void finishDecorate(PageLayout page) {
    }

    private void addKeywordHighlights(PageLayout page) {
        if (!TextUtils.isEmpty(this.keyword)) {
            int keywordColor = ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext);
            TextPage textPage = page.getRenderer();
            // Shifting left 2, inverting and shifting back inverts the colour's RGB bits, and the
            // OR makes it opaque: white 0xFFFFFFFF becomes black 0xFF000000. Keyword glyphs use
            // the inverted colour over rectangles in the theme text colour.
            textPage.setKeyWordColor(~(keywordColor << 2) >> 2 | 0xFF000000);
            StringBuffer content = textPage.getContent();
            // Length of the visible text, taken before the hidden prefix and suffix are added; it
            // bounds which matched characters are moved.
            int contentLength = content.length();
            float[] positions = textPage.getPositions();
            int prefixLength;
            if ((page.getParagraphs() != null) && (page.getParagraphs().size() > 0)) {
                // add the hidden parts of the first and last paragraph so keywords across the page edges are found
                content = new StringBuffer(textPage.getContent());
                if (!page.getParagraphs().getLast().isTitleLine()
                        && page.getParagraphs().getLast().getLastIndex() != -1) {
                    content.append(page.getParagraphs().getLast().getTextFrom(page.getParagraphs().getLast().getLastIndex()));
                }
                if (!page.getParagraphs().getFirst().isTitleLine()
                        && page.getParagraphs().getFirst().getBeginIndex() != 0) {
                    String prefix = page.getParagraphs().getFirst().getText().substring(0, page.getParagraphs().getFirst().getCharOffsetAt(page.getParagraphs().getFirst().getBeginIndex()));
                    // Every match index is shifted by the prefix length to map it back onto the
                    // visible text.
                    prefixLength = prefix.length() + 0;
                    content.insert(0, prefix);
                } else {
                    prefixLength = 0;
                }
            } else {
                prefixLength = 0;
            }
            int index = 0;
            while (index != -1) {
                index = content.indexOf(this.keyword, index);
                // The length test only rejects an empty keyword.
                if ((index != -1) && (this.keyword.length() + prefixLength > prefixLength)) {
                    ArrayList<RectF> rects;
                    // A match that starts in the hidden prefix is clipped to the page start: a
                    // prefix of 10, a match at 8 and a 4-character keyword mark visible range 0 to
                    // 2.
                    if (index - prefixLength < 0) {
                        rects = getRectsInRange(page, 0, this.keyword.length() + index - prefixLength);
                    } else {
                        // A match that runs into the hidden suffix is cut at the visible text end
                        // by getRectsInRange.
                        rects = getRectsInRange(page, index - prefixLength, this.keyword.length() + index - prefixLength);
                    }
                    if (rects != null) {
                        Iterator<RectF> iterator = rects.iterator();
                        while (iterator.hasNext()) {
                            RectF rect = iterator.next();
                            page.getRenderer().addColorRect(page.getRenderer().new ColorRect(rect, keywordColor));
                        }
                    }
                    // Each matched character on the page is recorded with its position as a
                    // keyword glyph.
                    for (int k = 0; k < this.keyword.length(); k++) {
                        int position = index + k - prefixLength;
                        if ((position >= 0) && (position < contentLength)) {
                            textPage.addKeyWordChar(content.charAt(index + k), positions[(position * 2)], positions[(position * 2 + 1)]);
                            // move the plain character out of view, the keyword copy is drawn instead
                            positions[(position * 2)] = (this.viewWidth * 2);
                        }
                    }
                    // Searching again one character later also finds overlapping matches.
                    index++;
                }
            }
        }
    }

    /**
     * Clears the page's selections, then highlights the current book entry and each note whose
     * getType value equals the page index.
     */
    public void addNoteSelections(PageLayout page, int charsetCode) {
        page.clearSelections();
        ArrayList<NoteEdit> notes = ApplicationInit.getBookList();
        if (notes != null) {
            if (ApplicationInit.getCurrentBook() != null) {
                addNoteSelection(page, ApplicationInit.getCurrentBook(), charsetCode, true);
            }
            for (NoteEdit note : notes)
                if (note.getType() == page.getPageIndex()) {
                    addNoteSelection(page, note, charsetCode, false);
                }
        }
    }

    /**
     * Clips a note's locations to the page range from the first visible id to the last line id and
     * maps both ends to character indexes with charCountForBytes. With ids 1000 and 2000, a note
     * from 900 to 1200 is drawn over the first 200 bytes. The icon is added only when the note
     * ends on this page.
     */
    private void addNoteSelection(PageLayout page, NoteEdit note, int charsetCode, boolean current) {
        long firstVisibleId = page.getFirstVisibleId();
        long lastLineId = page.getLastLineId();
        if ((note.getBeginLocation() >= lastLineId) || (note.getEndLocation() <= firstVisibleId)) {
            return;
        }
        boolean endsOnPage = false;
        long beginLocation;
        if (note.getBeginLocation() < firstVisibleId) {
            beginLocation = firstVisibleId;
        } else {
            beginLocation = note.getBeginLocation();
        }
        long endLocation;
        if (note.getEndLocation() <= lastLineId) {
            endLocation = note.getEndLocation();
            endsOnPage = true;
        } else {
            endLocation = lastLineId;
        }
        ArrayList<RectF> rects = getRectsInRange(page, charCountForBytes(page, (int) (beginLocation - firstVisibleId), charsetCode), charCountForBytes(page, (int) (endLocation - firstVisibleId), charsetCode));
        if ((rects == null) || (rects.size() == 0)) {
            return;
        }
        Iterator<RectF> iterator = rects.iterator();
        while (iterator.hasNext()) {
            RectF rect = iterator.next();
            page.getRenderer().addColorRect(page.getRenderer().new ColorRect(rect, ApplicationInit.getNoteColors()[note.getColor()]));
        }
        // The icon is placed at the bottom right of the last rectangle, where the note ends.
        RectF lastRect = rects.get(rects.size() - 1);
        if (endsOnPage) {
            drawNoteIcon(page, lastRect.right, lastRect.bottom, note);
        }
    }

    /**
     * Same clipping and mapping as addNoteSelection, without drawing; returns null when the note
     * lies outside the page.
     */
    public ArrayList<RectF> getRegions(PageLayout page, NoteEdit note, int charsetCode) {
        long firstVisibleId = page.getFirstVisibleId();
        long lactLineId = page.getLastLineId();
        if ((note.getBeginLocation() >= lactLineId) || (note.getEndLocation() <= firstVisibleId)) {
            return null;
        }
        long beginLocation;
        if (note.getBeginLocation() < firstVisibleId) {
            beginLocation = firstVisibleId;
        } else {
            beginLocation = note.getBeginLocation();
        }
        long endLocation;
        if (note.getEndLocation() <= lactLineId) {
            endLocation = note.getEndLocation();
        } else {
            endLocation = lactLineId;
        }
        return getRectsInRange(page, charCountForBytes(page, (int) (beginLocation - firstVisibleId), charsetCode), charCountForBytes(page, (int) (endLocation - firstVisibleId), charsetCode));
    }

    /**
     * Draws a gray icon for a note without text and a coloured one otherwise, centred on the given
     * point. It is moved left to stay inside the content width, minus the right inset in paged
     * mode, and its centre is registered as the note's selection point.
     */
    private void drawNoteIcon(PageLayout page, float x, float y, NoteEdit note) {
        TextPage textPage = page.getRenderer();

        Bitmap bitmap;
        if ((note.getContent() == null) || (note.getContent().trim().equals("")))
            bitmap = ApplicationInit.loadBitmap(R.drawable.note_gray);
        else {
            bitmap = ApplicationInit.loadBitmap(ApplicationInit.getNoteDrawables()[note.getColor()]);
        }
        int contentWidth = page.getContentWidth();
        int rightInset = 0;
        if ((!isScrollMode()))
        {
            rightInset = LayoutRects.getContentRect().right;
        }

        if ((bitmap != null) && (!bitmap.isRecycled())) {
            // Tolerance is half the icon height plus 5 dp.
            page.setTolerance((float) (bitmap.getHeight() / 2 + AppUtils.dpToPx(5.0F)));
            float left = x - bitmap.getWidth() / 2;
            float top = y - bitmap.getHeight() / 2;
            if (bitmap.getWidth() + left >= contentWidth - rightInset - 1) {
                left = contentWidth - rightInset - 1 - bitmap.getWidth();
            }
            textPage.addNoteImageInfo(textPage.new NoteImageInfo(bitmap, left, top, true));
            page.addSelection(note.getId(), (int) left + bitmap.getWidth() / 2, bitmap.getHeight() / 2 + (int) top);
        }
    }

    /**
     * Turns characters start to end-1 into one rectangle per text line, reading x and y pairs from
     * the positions array. A rectangle opens at the first character that is on the page and not
     * whitespace, and closes at the range end, the text end, or when the next character sits over
     * 1 px lower.
     */
    private ArrayList<RectF> getRectsInRange(PageLayout page, int start, int end) {

        ArrayList<RectF> rects = new ArrayList<RectF>();
        TextPage textPage = page.getRenderer();
        float[] positions = textPage.getPositions();
        int length = textPage.getContent().length();
        RectF rect = new RectF();
        rect.left = -1.0F;
        int textRight = viewWidth - PageView.rightMargin;
        int maxRight = AppUtils.dpToPx(1.0F) + textRight;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Space below the baseline is four fifths of the font's extra height beyond fontSizePx, at
        // least fontSizePx / 6: fontSizePx 48 with a metrics height of 60 gives 9.6, above the
        // minimum of 8.
        float descent = 4.0F * (fontMetrics.bottom - fontMetrics.top - fontSizePx) / 5.0F;
        if (descent <= fontSizePx / 6) {
            descent = fontSizePx / 6;
        }
        // The end is clamped to the visible text, so ranges that reach into the hidden suffix stay
        // in bounds.
        if (end > textPage.getContent().length()) {
            end = textPage.getContent().length();
        }
        for (int i = start; i < end; i++) {
            if (rect.left < 0.0F) {
                if (positions[(i * 2)] < PageView.leftMargin || isWhitespace(textPage.getContent().charAt(i))
                        || positions[(i * 2)] > page.getContentWidth()) {
                    continue;
                }
                rect.left = positions[(i * 2)];
                rect.top = (positions[(i * 2 + 1)] - fontSizePx);
            }
            // close the rectangle at the range end, the text end or a line break
            if ((i + 1 == end) || (i == length - 1) || (positions[(i * 2 + 1)] + 1.0F < positions[(i * 2 + 2 + 1)])) {
                // Each character is taken as one font size wide plus 1 dp; when the range ends
                // mid-line, the right edge is pulled back to 1 dp before the next character.
                rect.right = (positions[(i * 2)] + fontSizePx + AppUtils.dpToPx(1.0F));
                if ((i + 1 == end) && (i + 1 < length) && (rect.right > positions[(i * 2 + 2)])
                        && !(positions[(i * 2 + 1)] + 1.0F < positions[(i * 2 + 2 + 1)])) {
                    rect.right = (positions[(i * 2 + 2)] - AppUtils.dpToPx(1.0F));
                }
                if (rect.right > maxRight) {
                    rect.right = maxRight;
                }
                rect.bottom = (positions[(i * 2 + 1)] + descent);
                rects.add(rect);
                rect = new RectF();
                rect.left = -1.0F;
            }
        }
        return rects;
    }

    /**
     * Matches no-break space, space, tab, the spaces and zero-width characters from U+2002 to
     * U+200D, the ideographic space and the narrow no-break space.
     */
    protected final boolean isWhitespace(char c) {
        return (c == 160) || (c == ' ') || (c == '\t') || ((c >= 8194) && (c <= 8205)) || (c == 12288) || (c == 8239);
    }

    /**
     * Counts the characters held in the first byteCount bytes of the page text in the given
     * charset: 10 bytes of UTF-16LE give 5 characters. It returns 0 for a zero count, an unknown
     * charset or an encoding error; a byte count that splits a character decodes to a replacement
     * character, which counts as one.
     */
    private int charCountForBytes(PageLayout page, int byteCount, int charsetCode) {
        int charCount = 0;
        if ((page != null) && (byteCount != 0)) {
            String content = page.getRenderer().getContent().toString();
            String charset = charsetName(charsetCode);
            if (!TextUtils.isEmpty(charset)) {
                try {
                    byte[] bytes = content.getBytes(charset);
                    int usedBytes = byteCount > bytes.length ? bytes.length : byteCount;
                    charCount = new String(bytes, 0, usedBytes, charset).length();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }
        return charCount;
    }

    /**
     * Maps the reader's charset code to a Java charset name; an unknown code gives an empty name,
     * so charCountForBytes returns 0 and no note range is drawn.
     */
    private String charsetName(int charsetCode) {
        String str = "";
        switch (charsetCode) {
            case 1:
                str = "GBK";
                break;
            case 3:
                str = "utf8";
                break;
            case 2:
                str = "UTF-16LE";
                break;
            case 4:
                str = "UTF-16BE";
                break;
            case 5:
                str = "Big5";
                break;
            default:
                Logger.info("getCharIndex() error code ....");
        }
        return str;
    }
}
