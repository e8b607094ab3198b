/*
 * Loads one page of a chapter list. When a cached XML file exists for the page and channel, it
 * parses that; otherwise it downloads the page, parses it with ChapterListParser and caches the
 * text. Each load that gets a parser stores its page count, page index and record count in fields,
 * which the getters read afterwards.
 */
package com.cloud.reader.home.cache;

import android.app.Activity;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.bookread.download.DownloadArchive;
import com.cloud.reader.download.DownloadFactory;
import com.cloud.reader.download.DownloadUtils;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.zone.chapterparse.ChapterListParser;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class PageListLoader {
    /**
     * These fields hold values from the last parser and keep their defaults until loadPages parses
     * a page.
     */
    private int totalPages = 0;
    private int pageIndex = 1;
    private int pageSize = 0;
    private ChapterListParser parser = null;
    private String cacheKey = null;
    private Activity activity;

    public PageListLoader(Activity _activity) {
        this.activity = _activity;
    }

    /**
     * Returns null in four cases: the download fails, reading the stream fails, the parsed list is
     * null, or a cached file cannot be parsed.
     */
    public DownloadArchive[] loadPages(String url, String cacheUrl, int pageIndex, int pageSize, int channelIndex) {
        url += "&pi=";
        url += pageIndex;
        url += "&ps=";
        url += pageSize;
        // For url "list?id=5", pageIndex 2 and pageSize 20, the request becomes
        // "list?id=5&pi=2&ps=20" before session parameters are added.
        url = AppUtils.appendSessionParams(url);

        String dirDown = PathUtil.getReadablePath("/temp/");
        if (dirDown == null) {
            dirDown = PathUtil.getRootDir()+"/temp/";
        }
        File dirFile = new File(dirDown);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        // For cacheUrl "abc", pageIndex 2 and channelIndex 0, the cache file is "abc-2-0.xml" in
        // the temp directory, so each page and channel pair has its own file.
        File fileDown = new File(dirDown + cacheUrl + "-" + pageIndex + "-" + channelIndex + ".xml");
        if (!fileDown.exists()) {
            String chapterStr = "";
            // 下载失败返回null，解析失败则重新下载
            while (true) {
                InputStream data = DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).fetchStream(url, -1);
                if (data == null) {
                    return null;
                }

                int bytes_read;

                chapterStr = "";
                byte[] buffer = new byte[10240];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes_read = 0;
                while (true) {
                    try {
                        bytes_read = data.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            data.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        return null;
                    }
                    // read returns -1 at end of stream; every earlier chunk has been collected
                    // into the byte buffer.
                    if (bytes_read == -1) break;

                    bytes.write(buffer, 0, bytes_read);
                }
                try {
                    chapterStr = new String(bytes.toByteArray(), "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                parser = null;

                try {
                    parser = new ChapterListParser(chapterStr);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DownloadArchive[] chapterList = parser.parseChapters();
            // Fields are set before the null check, so they reflect this page even when null is
            // returned.
            totalPages = parser.getPageNum();
            this.pageIndex = parser.getPageIndex();
            this.pageSize = parser.getRecordNum();
            // A null list returns before the file is written, so nothing is cached and the next
            // call downloads again.
            if (chapterList == null) {
                return null;
            }

            OutputStreamWriter write = null;
            try {
                // The downloaded text is written to the cache in UTF-16.
                write = new OutputStreamWriter(new FileOutputStream(fileDown), "UTF16");
                BufferedWriter write1 = new BufferedWriter(write);
                write1.write(chapterStr);
                write1.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (write != null) {
                    try {
                        write.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return chapterList;
        } else {
            parser = null;
            DownloadArchive[] chapterList;
            try {
                parser = new ChapterListParser(fileDown);
                chapterList = parser.parseChapters();
            } catch (Exception e) {
                // An unreadable cache file is deleted, so the next call for this page downloads it
                // again.
                fileDown.delete();
                return null;
            }
            totalPages = parser.getPageNum();
            this.pageIndex = parser.getPageIndex();
            this.pageSize = parser.getRecordNum();
            return chapterList;
        }

    }

    public int getTotalPages() {
        // 需要走loadPages方法才有
        return totalPages;
    }

    public int getPageSize() {
        // 需要走loadPages方法才有
        return pageSize;
    }
}
