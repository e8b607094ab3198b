package com.cloud.reader.app;

/**
 * Handed with the selection of a main tab: the position to open inside that tab (for the book
 * chat tab, the index of its inner tab).
 */
public class TabTag {

    private final int index;

    public TabTag(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
