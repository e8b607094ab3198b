/*
 * Abstract base for a parsed book: keeps its metadata strings, chapter list, page offset table,
 * list of stored chunks and a BinaryReader that a subclass fills while parsing and reopens by
 * filePath to extract data. PageIndex holds the byte offset and length of one stored chunk, and
 * currentPage holds the chunk that saveCover writes out.
 */
package com.cloud.reader.book;

import java.io.IOException;
import java.util.ArrayList;

abstract class Book {
    protected String author;
    protected ChapterList chapters = new ChapterList();
    protected String category;
    protected String copyright;
    protected PageIndex currentPage = new PageIndex();
    protected String description;
    protected String edition;
    protected String filePath;
    protected String language;
    public int[] pageOffsets;
    protected ArrayList<PageIndex> pageIndexes = new ArrayList<>();
    protected BinaryReader reader = new BinaryReader();
    protected String publisher;
    protected BookType type;
    protected int totalPages;
    protected String title;

    class PageIndex {
        private int length;
        private int offset;

        PageIndex() {
        }

        public int getOffset() {
            return this.offset;
        }

        public int getLength() {
            return this.length;
        }

        public void setOffset(int value) {
            this.offset = value;
        }

        public void setLength(int value) {
            this.length = value;
        }
    }

    public enum BookType {
        BookType_Text,
        BookType_Photo,
        BookType_Cartoon
    }

    /**
     * Empty hook the parser calls before reading a book body.
     */
    protected void reset() {
    }

    public String getTitle() {
        return this.title;
    }

    public boolean saveCover(String filename) throws IOException {
        if (this.reader.open(this.filePath)) {
            filename = filename + ".jpg";
            // A freshly opened reader sits at 0, so this relative seek lands at the absolute
            // offset of currentPage.
            this.reader.seek(this.currentPage.getOffset(), 1);
            // Returns false only for a chunk shorter than one byte; otherwise the bytes go to
            // filename.jpg and the result is true.
            if (this.currentPage.getLength() < 1) {
                this.reader.close();
                return false;
            }
            this.reader.writeToFile(filename, this.currentPage.getLength());
            this.reader.close();
        }
        return true;
    }

    public int getChapterCount() {
        int count = this.chapters.size();
        if (count <= 0) {
            return 0;
        }
        return count;
    }

    public int getPageIndexCount() {
        int pageIndexCount = this.pageIndexes.size();
        if (pageIndexCount <= 0) {
            return 0;
        }
        return pageIndexCount;
    }

    public ChapterList getChapters() {
        return this.chapters;
    }

    public int getPageOffset(int chapterIndex) {
        // pageOffsets holds the offset table read by the parser; an index outside it gives -1.
        return (chapterIndex < 0 || chapterIndex >= this.pageOffsets.length) ? -1 : this.pageOffsets[chapterIndex];
    }

    public BookType getType() {
        return this.type;
    }
}
