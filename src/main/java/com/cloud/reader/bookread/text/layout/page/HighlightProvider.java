package com.cloud.reader.bookread.text.layout.page;

import android.graphics.RectF;

import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.favorite.note.NoteEdit;

import java.util.ArrayList;

/**
 * Gives the rectangles that a note covers on a page, or null when it misses the page.
 */
public interface HighlightProvider {
    ArrayList<RectF> getRegions(PageLayout page, NoteEdit note, int charsetCode);
}
