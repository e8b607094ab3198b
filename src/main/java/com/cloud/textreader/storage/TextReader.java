/*
 * Contract shared by text readers such as CharsetTextReader: open and close a file, seek, read
 * lines, and report position, length, character count, pointer and path.
 */
package com.cloud.textreader.storage;

import java.io.IOException;

/**
 * 阅读小说接口类
 */
public interface TextReader {

    public abstract void seek(long lineNumberPosition, boolean exact) throws IOException;

    public abstract long getPosition();

    public abstract String open() throws IOException;

    public abstract StringBuffer readLine() throws IOException;

    public abstract long syncPosition() throws IOException;

    public abstract void close();

    public long getLength() throws IOException;

    public long getCharCount() throws IOException;

    public long getPointer() throws IOException;

    public String getPath();

}
