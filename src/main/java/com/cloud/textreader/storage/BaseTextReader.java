/*
 * Holds the state shared by text readers: the source path, the open RandomTextFile and a byte
 * position. A subclass must open file first; getLength and getCharCount use it directly, while
 * getPointer returns 0 when nothing is open.
 */
package com.cloud.textreader.storage;

import java.io.IOException;
import java.util.LinkedList;

/**
 * 阅读小说类
 */
public abstract class BaseTextReader implements TextReader
{
    protected String path=null;
    protected RandomTextFile file = null;
    protected long position = 0;
    protected LinkedList<Long> lineOffsets;

    public BaseTextReader(String path, long position) 
    {
        this.path=path;
        this.position = position;
        lineOffsets = new LinkedList<Long>();
    }

    public long getLength() throws IOException 
    {
        return file.length();
    }

    public long getCharCount() throws IOException
    {
        return file.getCharCount();
    }

    public long getPointer() throws IOException 
    {
        return file != null ? file.getFilePointer() : 0;
    }

}
