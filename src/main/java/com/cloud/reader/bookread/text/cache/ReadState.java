/*
 * The serializable reading position of one book: the path of its text file, the chapter index and
 * name, the laid-out TextPage kept for redrawing, and chapter-title drawing data. BookCacheManager
 * saves a book only when cachePageDrawHelper is non-null, and BookInfo.hasLocalFile also requires
 * bookTxtPath to exist on disk. Because it is written with ObjectOutputStream inside BookInfo,
 * every non-null field, including the TextPage, must be serializable or saving fails.
 */
package com.cloud.reader.bookread.text.cache;

import com.cloud.reader.bookread.text.layout2.TextPage;

import java.io.Serializable;

public class ReadState implements Serializable {

    /**
     * The fixed version id lets earlier saved states still deserialize after compatible field
     * additions.
     */
    public static final long serialVersionUID = 1L;
    private String bookTxtPath;
    private int chapterIndex;
    private String chapterName;
    /**
     * Non-null only while a page layout is cached. BookCacheManager sets it to null for books that
     * are not open.
     */
    private TextPage cachePageDrawHelper;

    private int charOffsetInParagraph;                      // 绘制的第一个字符为其段落内的第几个字符
    private long paragraphOffset;                           // 当前段落占全文起始位置的偏移量
    private int txtCode;
    private int actualOffset = 0;

    private boolean hasDrawChapterTitle = false;

    private String title;
    /**
     * The setter keeps the given array itself, so changes to that array show up here too.
     */
    private float[] titlePosition;

    public String getBookTxtPath() {
        return bookTxtPath;
    }

    public void setBookTxtPath(String bookTxtPath) {
        this.bookTxtPath = bookTxtPath;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public TextPage getCachePageDrawHelper() {
        return cachePageDrawHelper;
    }

    public void setCachePageDrawHelper(TextPage cachePageDrawHelper) {
        this.cachePageDrawHelper = cachePageDrawHelper;
    }

    public boolean hasDrawChapterTitle() {
        return hasDrawChapterTitle;
    }

    public void setHasDrawChapterTitle(boolean hasDrawChapterTitle) {
        this.hasDrawChapterTitle = hasDrawChapterTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float[] getTitlePosition() {
        return titlePosition;
    }

    public void setTitlePosition(float[] titlePosition) {
        this.titlePosition = titlePosition;
    }

}
