/*
 * Holds a page index and a start/end range as plain mutable ints; setRange writes both bounds
 * together without checking their order.
 */
package com.cloud.reader.bookread.text.readfile;

public class ReadPosition {

    private int pageIndex;
    private int start;
    private int end;

    public void setPageIndex(int pi) {
        this.pageIndex = pi;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }
}
