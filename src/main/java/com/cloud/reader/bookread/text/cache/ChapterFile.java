/*
 * Describes one chapter file and opens a TextReader on its url on demand. readContent returns the
 * full text once per open cycle and records the text length. closeReader ends the cycle so the
 * next readContent opens the same reader object again.
 */
package com.cloud.reader.bookread.text.cache;

import com.cloud.textreader.storage.CharsetTextReader;
import com.cloud.textreader.storage.TextReader;

import java.io.IOException;

public class ChapterFile {
    private int index;
    private String path;
    private String url;
    private String title;
    private String displayName;
    private String fileName;
    private TextReader reader;

    /**
     * Set by a successful readContent and cleared by closeReader. It guards against reading the
     * content twice.
     */
    private boolean loaded = false;

    /**
     * Stays 0 until readContent succeeds.
     */
    private long length = 0;

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public TextReader getReader() {
        // The reader is created at offset 0, and it is the same instance readContent later opens.
        if (this.reader == null) {
            this.reader = new CharsetTextReader(url, 0);
        }
        return this.reader;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Returns "" on every call after the first that opened the reader until closeReader resets
     * loaded, so callers must keep that result. A failed open leaves loaded false for a retry.
     */
    public String readContent() throws IOException {
        String content = "";
        if(loaded)
            return content;
        if (this.reader == null) {
            this.reader = new CharsetTextReader(url, 0);
        }
        content = reader.open();
        this.loaded = true;
        this.length = reader.getLength();
        return content;
    }

    public void closeReader() {
        // Does nothing when no reader exists. The reader object is kept, so a later readContent
        // calls open on it again.
        if (this.reader != null) {
            this.loaded = false;
            this.reader.close();
        }
    }

    /**
     * Replaces the reader without closing the previous one. It must be called before readContent
     * for the new reader to be used.
     */
    public void setReader(TextReader reader) {
        this.reader = reader;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public long getLength(){
        return length;
    }
}
