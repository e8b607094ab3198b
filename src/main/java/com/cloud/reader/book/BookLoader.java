package com.cloud.reader.book;

import java.io.File;
import java.io.IOException;

import com.cloud.core.util.storage.PathUtil;
import com.cloud.core.util.storage.StorageLocation;

public class BookLoader {
    private String bookPath = null;
    private final String coversDir = PathUtil.getDirectory("/covers");
    private int result = 0;
    private BookParser parser = new BookParser();

    public BookLoader(String path) {
        this.bookPath = path;
    }

    public int load() {
        int pos = this.bookPath.lastIndexOf("/");
        String name = this.bookPath.substring(pos + 1, this.bookPath.lastIndexOf("."));
        StorageLocation location = PathUtil.resolve("/temp/" + name + ".txt", 0L);
        int flag = (location.hasPrimaryPath() || location.hasSecondaryPath()) ? 1 : 0;
        this.result = BookExporter.detectFormat(this.bookPath, this.parser);
        if (flag == 0) {
            File coversFd = new File(this.coversDir);
            if (!coversFd.exists()) {
                coversFd.mkdir();
            }
            try {
                this.parser.saveCover(new File(coversFd, name).getAbsolutePath());
            } catch (IOException e) {
            }
            BookExporter.exportPages(this.bookPath, this.parser);
        }
        return this.result;
    }
}
