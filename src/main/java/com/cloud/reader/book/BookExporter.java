/*
 * Writes a parsed book into a temp directory: text books as one .txt file, other types page by
 * page under names built from zero-padded chapter or page numbers and titles. Before page export
 * it creates a .txt file named after the book, the same name a text book is saved under, and
 * BookLoader skips export while that file exists; an IOException or DataFormatException deletes it
 * again. detectFormat opens the book with the parser and reports its kind as 1, 2 or 0.
 */
package com.cloud.reader.book;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import com.cloud.logging.Logger;
import com.cloud.base.util.file.PathUtil;
import com.cloud.base.util.file.FileCheckResult;

public class BookExporter {
    public static void exportPages(String bookPath, BookParser parser) {
        File marker = null;
        try {
            String pageName = null;
            int i = 1;
            int pos = bookPath.lastIndexOf("/");
            FileCheckResult location = PathUtil.checkFile("/temp/", 0L);
            String dir;
            if (location.existsInPrimary()) {
                dir = location.getPrimaryPath();
            } else {
                dir = location.getSecondaryPath();
            }
            // temp/ does not exist yet on a fresh install
            new File(dir).mkdirs();
            if (parser.getType() == Book.BookType.BookType_Text) {
                // Text books are written whole under the book file's base name, with saveBook
                // appending .txt.
                parser.saveBook(dir + bookPath.substring(pos + 1, bookPath.lastIndexOf(".")), 0);
                return;
            }
            marker = new File(dir + bookPath.substring(++pos, bookPath.lastIndexOf(".")) + ".txt");
            marker.createNewFile();
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            int pageCount = parser.getPageIndexCount();
            int chapCount = parser.getChapterCount();
            if (chapCount == 0) {
                // Page i counts from 1 and saves stored page i-1 under d plus a three-digit
                // number, e.g. i=7 gives d007Title(7) and i=42 gives d042Title(42).
                for (; i < pageCount + 1; i++) {
                    if (i / 10 > 0 && i / 100 == 0) {
                        saveWithinDir(parser, dir, dir + "d0" + i + parser.getTitle() + "(" + i + ")", i - 1);
                    }
                    if (i / 10 == 0) {
                        saveWithinDir(parser, dir, dir + "d00" + i + parser.getTitle() + "(" + i + ")", i - 1);
                    }
                    if (i / 100 > 0) {
                        saveWithinDir(parser, dir, dir + "d" + i + parser.getTitle() + "(" + i + ")", i - 1);
                    }
                }
                return;
            }
            int pageIdx = 0;
            String chName = null;
            // Chapter c spans offset table entries c+1 and c+2, the last chapter running to
            // pageCount; e.g. offsets {x, 0, 3, 5} with 8 pages give lengths 3, 2 and 3.
            for (int chapter = 0; chapter < chapCount; chapter++) {
                int len;
                if (chapter == chapCount - 1) {
                    len = pageCount - parser.getPageOffset(chapter + 1);
                } else {
                    len = parser.getPageOffset(chapter + 2) - parser.getPageOffset(chapter + 1);
                }
                if (chapter / 10 > 0 && chapter / 100 == 0) {
                    chName = "d0" + chapter + parser.getChapters().get(chapter).getTitle();
                }
                if (chapter / 10 == 0) {
                    chName = "d00" + chapter + parser.getChapters().get(chapter).getTitle();
                }
                if (chapter / 100 > 0) {
                    chName = "d" + chapter + parser.getChapters().get(chapter).getTitle();
                }
                // A one-page chapter keeps the bare name; longer ones add a part number, padded to
                // two digits when the chapter has fewer than 10 pages, e.g. (01) to (03). pageIdx
                // runs on across chapters, so pages are saved in stored order.
                if (len == 1) {
                    saveWithinDir(parser, dir, dir + chName, pageIdx);
                    pageIdx++;
                } else {
                    int part = 1;
                    while (part < len + 1) {
                        if (len / 10 > 0) {
                            pageName = dir + chName + "(" + part + ")";
                        }
                        if (len / 10 == 0) {
                            pageName = dir + chName + "(0" + part + ")";
                        }
                        saveWithinDir(parser, dir, pageName, pageIdx);
                        part++;
                        pageIdx++;
                    }
                }
            }
        } catch (IOException | DataFormatException e) {
            // Removing the marker lets a later load export the book again.
            Logger.debug(e);
            if (marker != null) {
                marker.delete();
            }
        }
    }

    private static void saveWithinDir(BookParser parser, String dir, String path, int pageIndex) throws IOException, DataFormatException {
        // The separator suffix keeps a sibling such as /a/temp2 from matching the base /a/temp.
        String base = new File(dir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // Titles come from the book file, so a name that resolves outside dir through .. or links
        // is skipped without saving.
        if (new File(path).getCanonicalPath().startsWith(base)) {
            parser.saveBook(path, pageIndex);
        }
    }

    /**
     * Returns 1 for text, 2 for other parsed types and 0 when the signature does not match or
     * opening throws; an unknown kind keeps the parser's initial text type and gives 1.
     */
    public static int detectFormat(String bookPath, BookParser parser) {
        try {
            if (parser.open(bookPath)) {
                if (parser.getType() == Book.BookType.BookType_Text) {
                    return 1;
                }
                return 2;
            }
        } catch (IOException e) {
            Logger.debug(e);
        }
        return 0;
    }
}
