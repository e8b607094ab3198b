/*
 * ArrayList of Chapter objects that Book fills with titles parsed from the book file.
 */
package com.cloud.reader.book;

import java.util.ArrayList;

public class ChapterList extends ArrayList<Chapter> {
    @Override
    public void clear() {
        for (int i = 0; i < size(); i++) {
            if (get(i) != null) {
            }
        }
        super.clear();
    }
}
