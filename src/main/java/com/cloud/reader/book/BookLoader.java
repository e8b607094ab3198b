/*
 * Prepares a book on load: detects its format, then, unless the temp .txt file for its base name
 * exists, saves its cover into the covers directory and exports its pages.
 */
package com.cloud.reader.book;

import java.io.File;
import java.io.IOException;

import com.cloud.base.util.file.PathUtil;
import com.cloud.base.util.file.FileCheckResult;

public class BookLoader {
    private String bookPath = null;
    private final String coversDir = PathUtil.resolvePath("/covers");
    private int result = 0;
    private BookParser parser = new BookParser();

    public BookLoader(String path) {
        this.bookPath = path;
    }

    public int load() {
        int pos = this.bookPath.lastIndexOf("/");
        // The path needs a '.' after its last '/', else substring throws.
        String name = this.bookPath.substring(pos + 1, this.bookPath.lastIndexOf("."));
        FileCheckResult location = PathUtil.checkFile("/temp/" + name + ".txt", 0L);
        int flag = (location.existsInPrimary() || location.existsInSecondary()) ? 1 : 0;
        // Format detection runs on every load so the result is set even when export is skipped.
        this.result = BookExporter.detectFormat(this.bookPath, this.parser);
        if (flag == 0) {
            File coversFd = new File(this.coversDir);
            if (!coversFd.exists()) {
                coversFd.mkdir();
            }
            try {
                // saveCover appends .jpg; a failure to save it is ignored so the pages are still
                // exported.
                this.parser.saveCover(new File(coversFd, name).getAbsolutePath());
            } catch (IOException e) {
            }
            BookExporter.exportPages(this.bookPath, this.parser);
        }
        return this.result;
    }
}
